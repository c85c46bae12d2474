// Sovrascritto a ogni anteprima da viewer.orig.js
