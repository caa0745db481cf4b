/*
 * Checks the date and pattern helpers in Utiles: expiry counts whole days, and '*' is the only
 * wildcard.
 */
package Comun;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class UtilesTest {

	@Test
	void caducidadValeHastaSuDia() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy");
		long hoy = System.currentTimeMillis();
		assertFalse( Utiles.caducadaFmt( sdf.format( new Date( hoy)), "dd-MM-yyyy"));
		// Subtracting 86400000 ms, one day, gives yesterday, which counts as expired.
		assertTrue( Utiles.caducadaFmt( sdf.format( new Date( hoy - 86400000L)), "dd-MM-yyyy"));
		// Strict parsing rejects 31 February instead of rolling it over.
		assertThrows( ParseException.class, () -> Utiles.caducadaFmt( "31-02-2030", "dd-MM-yyyy"));
	}

	@Test
	void patronConAsterisco() {
		assertTrue( Utiles.strOKbasic( "cualquiera", "*"));
		assertTrue( Utiles.strOKbasic( "contab", "con*"));
		assertFalse( Utiles.strOKbasic( "tabcon", "con*"));
		// The dot is quoted, so it only matches itself.
		assertFalse( Utiles.strOKbasic( "aXc", "a.c"));
	}
}
