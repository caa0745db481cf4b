/*
 * Signs files with Firma and checks that validation depends on the key code and on the file
 * content, and that the main program creates a key pair and validates a sample file.
 */
package Segur;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmaTest {
	@TempDir Path dir;

	@Test
	void firmaYValidaFichero() throws Exception {
		Path p = Files.writeString( dir.resolve( "datos.txt"), "SERVER srv1 h1\nFEATURE users 10\n");
		File f = p.toFile();
		Firma.firmaFic( f, "codigo");
		assertTrue( Firma.validaFic( f, "codigo"));
		assertFalse( Firma.validaFic( f, "otro"));
		// Signing an already signed file again still validates with the same code.
		Firma.firmaFic( f, "codigo");		// firmar de nuevo un fichero ya firmado
		assertTrue( Firma.validaFic( f, "codigo"));
		Files.writeString( p, Files.readString( p).replace( "users 10", "users 11"));
		assertFalse( Firma.validaFic( f, "codigo"));
	}

	@Test
	void programaGeneraClavesYValida() throws Exception {
		// el programa firma C:/Pruebas/licencia.dat, que aqui es una ruta bajo la carpeta de trabajo
		File raiz = new File( "C:"), lic = new File( raiz, "Pruebas/licencia.dat");
		// new File("C:") is a relative path here, so the folders are created under the working
		// directory.
		lic.getParentFile().mkdirs();
		Files.writeString( lic.toPath(), "SERVER srv1 h1\n");
		PrintStream salida = System.out;
		ByteArrayOutputStream capt = new ByteArrayOutputStream();
		System.setOut( new PrintStream( capt));
		try {
			Firma.main( new String[] { dir + "/clave"});
		} finally {
			System.setOut( salida);
			// The file is deleted before its folders, since a folder can only be removed when
			// empty.
			lic.delete(); lic.getParentFile().delete(); raiz.delete();
		}
		assertTrue( capt.toString().contains( "VALIDACION true"));
		// The argument is a key prefix: main writes clave.priv and clave.public next to it.
		assertTrue( new File( dir + "/clave.priv").exists() && new File( dir + "/clave.public").exists());
	}
}
