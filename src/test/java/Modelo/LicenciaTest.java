/*
 * Reads a version-1 licence text file through the Licencia constructor and checks the parsed
 * fields, and that an unknown keyword is rejected.
 */
package Modelo;

import static org.junit.jupiter.api.Assertions.*;

import Comun.Excepcion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenciaTest {
	@TempDir Path dir;

	private File fichero( String texto) throws Exception {
		return Files.writeString( dir.resolve( "v1.dat"), texto).toFile();
	}

	@Test
	void leeLicenciaV1() throws Exception {
		// Of the lines shown, the four FEATURE lines give the four features, and the proxy value
		// splits into two entries at ';'.
		Licencia lic = new Licencia( fichero( "SERVER srv1 h1;h2\nVERSION v20\nEXPIRES 31-12-2030\n"
				+ "¡¡¡ comentario que no se lee\nFEATURE local B1;B2\nFEATURE remoto R1\n"
				+ "FEATURE proxy * l=B1,r=R1;r=R2,l=B2\nFEATURE os linux\nSIGNATURE\nabc\n"));
		assertEquals( "srv1", lic.getServer());
		assertArrayEquals( new String[] { "h1", "h2"}, lic.getHostIDs());
		// VERSION v20 is read as 2.0.
		assertEquals( "2.0", lic.getVersion());
		assertEquals( "31-12-2030", lic.getExpires());
		assertArrayEquals( new String[] { "B1", "B2"}, lic.getEntLocales());
		assertArrayEquals( new String[] { "R1"}, lic.getEntRemotas());
		assertEquals( 2, lic.ftProxy.size());
		assertEquals( "linux", lic.getSO());
		assertEquals( 4, lic.getFeatures().size());
	}

	@Test
	void rechazaTokenImprevisto() throws Exception {
		File f = fichero( "SERVER srv1\nVERSION v20\nOTRO x\nSIGNATURE\n");
		// The unknown keyword OTRO makes the constructor throw.
		assertThrows( Excepcion.class, () -> new Licencia( f));
	}
}
