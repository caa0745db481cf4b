// Ejemplo de uso de la libreria: genera y firma una licencia en Conf.FLIC, contesta con petTexto
// a cada linea de la entrada estandar y deja el estado de la licencia en estado.txt.
// Desde la raiz del proyecto: java -cp target/classes examples/Ejemplo.java < mensajes.txt

import API.LicAPI;
import API.LicAPImsg;

import Comun.Excepcion;

import Modelo.Conf;
import Modelo.LicV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class Ejemplo {

	public static void main( String[] args) throws Exception {
		// Generador: licencia del producto EJ para el host host1
		LicV2 lic = new LicV2();
		lic.setProducto( "EJ"); lic.setServer( "servidor"); lic.setHostIDs( new String[] { "host1"});
		lic.setVersion( "1.0"); lic.setExpires( "31-12-2030"); lic.setSO( "linux");
		lic.getFeatures().add( lic.new Feature( "usuarios", "10"));
		LicV2.EntLocal loc = lic.new EntLocal();
		loc.setCodLocal( "BANCO1"); loc.setExpires( "31-12-2030");
		LicV2.EntRemota rem = lic.new EntRemota();
		// A remote entity dated 00-00-0000 never expires.
		rem.setCodRemoto( "REM1"); rem.setExpires( "00-00-0000");
		rem.getFeatures().add( lic.new Feature( "canales", "4"));
		loc.getRemotos().add( rem);
		lic.getLocales().add( loc);
		// The file has to exist at Conf.FLIC before firmar signs it. Any edit made after signing
		// makes INI refuse the licence.
		lic.toFile( Conf.FLIC);
		lic.firmar();

		// Producto licenciado: un mensaje por linea
		LicAPI api = LicAPImsg.open();
		BufferedReader in = new BufferedReader( new InputStreamReader( System.in));
		// Reads until the end of standard input. A message that fails prints its error text, and
		// the loop goes on to the next line.
		for( String lin; ( lin = in.readLine()) != null; )
			try { System.out.println( lin + " -> " + api.petTexto( lin)); }
			catch( Excepcion e) { System.out.println( lin + " -> " + e.getMessage()); }
		// Runs after every message has been answered.
		api.wrLicState( new File( "estado.txt"));
	}
}
