#!/bin/sh
# Stand-in for the news feed server and the stylesheet update server, which cannot be had here:
# serves the files of a folder over HTTP on 127.0.0.1 with Python's standard http.server.
# Usage: stubs/serve.sh FOLDER [PORT]   (PORT defaults to 8000)
exec python3 -m http.server "${2:-8000}" --bind 127.0.0.1 --directory "${1:?usage: $0 FOLDER [PORT]}"
