package utility;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Apre file, indirizzi e mail con il programma predefinito del sistema operativo, tramite il
 * comando del sistema stesso (senza AWT).
 */
public class DesktopApi {

	public enum EnumOS {
		linux, macos, windows, unknown
	}

	public static EnumOS getOs () {
		String os = System.getProperty ( "os.name", "" ).toLowerCase ();
		if ( os.contains ( "win" ) ) {
			return EnumOS.windows;
		}
		if ( os.contains ( "mac" ) ) {
			return EnumOS.macos;
		}
		if ( os.contains ( "linux" ) || os.contains ( "unix" ) || os.contains ( "bsd" ) ) {
			return EnumOS.linux;
		}
		return EnumOS.unknown;
	}

	public static boolean browse ( URI uri ) {
		return apri ( uri.toString () );
	}

	public static boolean open ( File file ) {
		return apri ( file.getAbsolutePath () );
	}

	public static boolean openMail ( URI uri ) {
		return apri ( uri.toString () );
	}

	// Passa il percorso o l'indirizzo al comando di apertura del sistema, senza attenderne la fine
	private static boolean apri ( String cosa ) {
		String[] comando;
		switch ( getOs () ) {
			case windows:
				comando = new String[] { "rundll32", "url.dll,FileProtocolHandler", cosa };
				break;
			case macos:
				comando = new String[] { "open", cosa };
				break;
			default:
				comando = new String[] { "xdg-open", cosa };
		}
		try {
			new ProcessBuilder ( comando ).redirectErrorStream ( true ).redirectOutput ( ProcessBuilder.Redirect.DISCARD ).start ();
			return true;
		} catch ( IOException e ) {
			new Functions ().Logga ( "DesktopApi " + String.join ( " ", comando ) + ": " + e.getMessage () );
			return false;
		}
	}
}
