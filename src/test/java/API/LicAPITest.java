/*
 * Exercises the licence API end to end: each test builds a LicV2 in code, writes it with toFile,
 * signs it, then opens a LicAPI through LicAPImsg.open and drives it with text messages to
 * petTexto, checking the exact replies. The signed valid licence is generated once before all
 * tests and shared. Tests that write Conf.FLIC rely on the cleanup after each test, which deletes
 * it and Conf.MKLICdat. Feature queries need a successful INI first.
 */
package API;

import static org.junit.jupiter.api.Assertions.*;

import Comun.Excepcion;

import Modelo.Conf;
import Modelo.LicV2;
import Modelo.Licencia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicAPITest {
	/**
	 * VALIDA is in the future and CADUCADA in the past, so the expected replies hold only while
	 * the run date falls between them.
	 */
	static final String VALIDA = "31-12-2030", CADUCADA = "01-01-2000";
	@TempDir static Path dir;
	/**
	 * Folder of the signed valid licence, set once in generaBuena and reused by most tests.
	 */
	static String buena;

	// Licencia de prueba: generales con y sin EXPIRES, un local con remotos caducado, valido y permanente
	static LicV2 nueva( String expires) {
		LicV2 lic = new LicV2();
		lic.setProducto( "PR"); lic.setServer( "srv1"); lic.setHostIDs( new String[] { "h1", "h2"});
		lic.setVersion( "5.1"); lic.setExpires( expires); lic.setSO( "linux");
		// Four general features: users has no expiry, modo is still valid, viejo has expired, and
		// app has the value con*, used later as a pattern.
		ft( lic, lic.getFeatures(), "users", "10", null);
		ft( lic, lic.getFeatures(), "modo", "pro", VALIDA);
		ft( lic, lic.getFeatures(), "viejo", "1", CADUCADA);
		ft( lic, lic.getFeatures(), "app", "con*", null);
		LicV2.EntLocal loc = lic.new EntLocal();
		loc.setCodLocal( "BANCO1"); loc.setExpires( VALIDA);
		ft( lic, loc.getFeatures(), "puestos", "3", null);
		// Each row gives the remote code, its expiry and its channel count.
		for( String[] r : new String[][] { { "REM0", CADUCADA, "9"}, { "REM1", VALIDA, "4"}, { "REM2", "00-00-0000", "2"}}) {
			LicV2.EntRemota rem = lic.new EntRemota();
			rem.setCodRemoto( r[0]); rem.setExpires( r[1]);
			ft( lic, rem.getFeatures(), "canales", r[2], null);
			loc.getRemotos().add( rem);
		}
		lic.getLocales().add( loc);
		return lic;
	}

	static void ft( LicV2 lic, ArrayList<Licencia.Feature> lista, String nom, String valor, String cad) {
		// Feature is an inner class, so it is created through lic; cad goes straight to
		// setCaducidad and is null for features without an expiry.
		Licencia.Feature f = lic.new Feature( nom, valor);
		f.setCaducidad( cad);
		lista.add( f);
	}

	// Escribe la licencia en dir/sub/licencia.dat, firmada o no, y da su carpeta
	static String genera( LicV2 lic, String sub, boolean firmar) throws Exception {
		Path d = Files.createDirectories( dir.resolve( sub));
		lic.toFile( d + "/licencia.dat");
		// Passing false leaves an unsigned file, which the INI tests use to get the signature
		// error.
		if( firmar) lic.firmar();
		return d.toString();
	}

	static LicAPI abre( String carpeta, String host, String vers, String resp) throws Excepcion {
		LicAPI api = LicAPImsg.open();
		// The INI reply is asserted here, and the API is returned even when INI is refused, so
		// callers can probe it afterwards.
		assertEquals( resp, api.petTexto( "INI:" + vers + ":" + carpeta + ":" + host));
		return api;
	}

	@BeforeAll
	static void generaBuena() throws Exception { buena = genera( nueva( VALIDA), "buena", true); }

	@AfterEach
	void limpia() { new File( Conf.FLIC).delete(); new File( Conf.MKLICdat).delete(); }

	@Test
	void licenciaGeneradaSeAcepta() throws Exception {
		LicAPI api = abre( buena, "h1", "5.1", "T:--");
		assertEquals( "T:--", api.petTexto( "FTN:users:10:-:-"));
		// A value other than the licensed 10 gives F:--, not an error text.
		assertEquals( "F:--", api.petTexto( "FTN:users:11:-:-"));
		// idLic answers with the licence file name and os with the value from setSO, though
		// neither was added as a feature.
		assertEquals( "T:--", api.petTexto( "FTS:idLic:licencia.dat:-:-"));
		assertEquals( "T:--", api.petTexto( "FTS:os:linux:-:-"));
	}

	@Test
	void iniRechazaLicenciasNoConformes() throws Exception {
		String cab = "F:[LicAPI]-Cabecera de Licencia NO conforme";
		// After a refused INI, feature queries report a non-conforming header instead of an
		// answer.
		assertEquals( cab, abre( buena, "h9", "5.1", "F:[LicAPI]-HostId NO licenciado").petTexto( "FTN:users:1:-:-"));
		abre( buena, "h2", "5.0", "F:[LicAPI]-Version NO licenciada");
		abre( genera( nueva( CADUCADA), "caducada", true), "h1", "5.1", "F:[LicAPI]-Licencia CADUCADA");
		String firma = "F:[LicAPI]-Firma de Licencia NO conforme";
		abre( genera( nueva( VALIDA), "sinfirma", false), "h1", "5.1", firma);
		Path alterada = Path.of( genera( nueva( VALIDA), "alterada", true), "licencia.dat");
		// Editing one value in the signed file, here users 10 to 99, is enough for INI to reject
		// the signature.
		Files.writeString( alterada, Files.readString( alterada).replace( "users 10", "users 99"));
		abre( alterada.getParent().toString(), "h1", "5.1", firma);
	}

	@Test
	void featuresDeEntidadesYCaducadas() throws Exception {
		LicAPI api = abre( buena, "h1", "5.1", "T:--");
		assertEquals( "T:--", api.petTexto( "FTN:puestos:3:BANCO1:-"));
		assertEquals( "F:--", api.petTexto( "FTN:puestos:4:BANCO1:-"));
		assertEquals( "T:--", api.petTexto( "FTN:canales:4:BANCO1:REM1"));
		assertEquals( "T:--", api.petTexto( "FTN:canales:2:BANCO1:REM2"));
		// '*': el primer remoto vigente con el feature (REM1, no el caducado REM0)
		assertEquals( "T:--", api.petTexto( "FTN:canales:4:BANCO1:*"));
		// REM1 licenses 4 channels, so asking for 5 through '*' fails.
		assertEquals( "F:--", api.petTexto( "FTN:canales:5:BANCO1:*"));
		// The licensed value con* acts as a pattern, so contab matches.
		assertEquals( "T:--", api.petTexto( "FTS:app:contab:-:-"));
		assertEquals( "T:--", api.petTexto( "FTS:modo:pro:-:-"));
		assertEquals( "F:[LicAPI]-Feature NO existe: nada", api.petTexto( "FTN:nada:1:-:-"));
		// An expired general feature gives an error text, not F:--.
		assertEquals( "F:[LicAPI]-Feature Caducada", api.petTexto( "FTN:viejo:1:-:-"));
		assertEquals( "F:[LicAPI]-Entidad Remota Caducada", api.petTexto( "FTN:canales:1:BANCO1:REM0"));
		assertEquals( "F:[LicAPI]-Entidad Local NO existe: OTRO", api.petTexto( "FTN:puestos:1:OTRO:-"));
		// A missing remote gives the same error through FTS as through FTN.
		assertEquals( "F:[LicAPI]-Entidad Remota NO existe: REM9", api.petTexto( "FTS:canales:4:BANCO1:REM9"));
	}

	@Test
	void otrosMensajes() throws Exception {
		LicAPI api = abre( buena, "h1", "5.1", "T:--");
		// ENT answers a bare T or F, without the ':--' suffix.
		assertEquals( "T", api.petTexto( "ENT:BANCO1:REM1"));
		assertEquals( "F", api.petTexto( "ENT:BANCO1:REM9"));
		assertEquals( "F", api.petTexto( "ENT:OTRO:-"));
		assertEquals( "T:" + VALIDA, api.petTexto( "CAD"));
		assertEquals( "T", api.petTexto( "NORM"));
		assertEquals( "2.0", api.petTexto( "INF"));
		// An unknown message or one with too few fields throws Excepcion instead of returning an F
		// reply.
		assertThrows( Excepcion.class, () -> api.petTexto( "NOEXISTE:a"));
		assertThrows( Excepcion.class, () -> api.petTexto( "FTN:users:1"));
	}

	@Test
	void estadoDeLicencia() throws Exception {
		LicAPI api = abre( buena, "h1", "5.1", "T:--");
		String est = api.petTexto( "LICST");
		// Two LICST calls with no change in between give the same text.
		assertEquals( est, api.petTexto( "LICST"));
		// Each record ends with T: or F:, so viejo and REM0 show F: for being expired.
		for( String parte : new String[] { "S,srv1,T:", "V,5.1,T:", "E," + VALIDA + ",T:", "F,users,10,T:", "F,viejo,1,F:",
				"F,os,linux,T:", "L,BANCO1,T:", "R,REM0,F:", "R,REM2,T:"})
			assertTrue( est.contains( parte), parte);
		File f = dir.resolve( "estado.txt").toFile();
		api.wrLicState( f);
		// wrLicState writes exactly the LICST text.
		assertEquals( est, Files.readString( f.toPath()));
	}

	@Test
	void estadoEnCarpetaInexistenteSoloInforma() throws Exception {
		LicAPI api = abre( buena, "h1", "5.1", "T:--");
		PrintStream err = System.err;
		ByteArrayOutputStream capt = new ByteArrayOutputStream();
		// System.err is swapped and restored in finally, so later tests still write to the real
		// stream.
		System.setErr( new PrintStream( capt));
		try {
			api.wrLicState( dir.resolve( "no/existe/estado.txt").toFile());
		} finally { System.setErr( err); }
		// The missing folder raises no exception; the test asserts one line on System.err, as each
		// Excepcion prints one line when it is built.
		assertEquals( 1, capt.toString().lines().count());
	}

	@Test
	void codigoDeLicencia() throws Exception {
		LicV2 lic = nueva( VALIDA);
		lic.toFile( Conf.FLIC);
		lic.firmar();
		LicAPI api = LicAPImsg.open();
		// chkLicCode accepts the code genClave produces from the same licence and rejects any
		// other text.
		assertTrue( api.chkLicCode( lic.genClave()));
		assertFalse( api.chkLicCode( "OTRO"));
	}

	@Test
	void nombreConSecuencia() throws Exception {
		assertEquals( ".", Conf.DIRLICSv2);   // de App.conf
		String nom = nueva( VALIDA).genNombre();
		assertEquals( "PR.N.BANCO1.srv1.1.lic", nom);
		File f = new File( Conf.DIRLICSv2, nom);
		try {
			// Once a file with the first name exists, the next generated name moves to sequence 2.
			f.createNewFile();
			String sig = nueva( VALIDA).genNombre();
			assertEquals( "PR.N.BANCO1.srv1.2.lic", sig);
			assertEquals( 2, LicV2.nomGetSec( sig));
			assertEquals( "PR", LicV2.nomGetProd( sig));
		} finally { f.delete(); }
	}

	@Test
	void firmaConMklicens() throws Exception {
		LicV2 lic = nueva( VALIDA);
		lic.toFile( Conf.FLIC);
		// firmaMk writes the SERVER line with hosts joined by ';' and the COD_LOCAL line into
		// Conf.FLIC, and leaves no Conf.MKLICdat behind.
		lic.firmaMk();
		String txt = Files.readString( Path.of( Conf.FLIC));
		assertTrue( txt.contains( "SERVER srv1 h1;h2;") && txt.contains( "COD_LOCAL BANCO1"), txt);
		assertFalse( new File( Conf.MKLICdat).exists());
	}
}
