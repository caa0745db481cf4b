/*
 * Generates 2048-bit RSA key pairs, writes them as Base64 text files, and signs or checks a data
 * file through TK. main writes a key pair to <name>.priv and <name>.public, then signs a fixed
 * file and validates it with the same token string. Signing makes a fresh key pair on each call,
 * and TK appends the public key and signature to the file itself, so validation needs only the
 * file and the token.
 */
package Segur;

import Comun.Excepcion;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

//##############################################################################################//
//      Descrip: Demo + Uso General de firma de ficheros
//##############################################################################################//


public class Firma {

	private static final String FICdef = "Clave";

	protected static final String KEYalg = "RSA";		//  Algoritmo Generacion Claves
  private static final int LONGCLAVE = 2048;
  protected static final String FIRMalg = "SHA256withRSA";
  protected static final String FIRMtit = "SIGNATURE";
	private static String fic;

	private static Base64.Encoder enc = Base64.getEncoder(); 			//	Codificador BASE 64

// ================================================================================================ //
	public static void main (String[] args) throws Exception {
		try {
      // Base name for the key files: the first argument if given, otherwise "Clave", which gives
      // Clave.priv and Clave.public.
      fic = (args.length>0)?args[0]:FICdef;
      //  --- Generacion Par de Claves de usuario
			KeyPair parRSA = genClaves();											//  Generar claves
			wrClave (parRSA.getPrivate(), fic+".priv");				//  Escribir clave Privada
			wrClave (parRSA.getPublic(),  fic+".public");			//  Escribir Clave PUBLICA  	Write public key to file
		} catch ( Exception e ) { throw new Excepcion(Excepcion.Tp.ERROR, "Generando Par de Claves", e, Firma.class);}
		// The token joins a hash of the text with the current time in hex, so it differs on each
		// run. Validation only succeeds with this same string, because TK seeds the signature with
		// it.
		String s=TK.genClave("pepino");
    firmaFic( new File("C:/Pruebas/licencia.dat"), s );
  System.out.println( "VALIDACION " + validaFic( new File("C:/Pruebas/licencia.dat"), s ));

}

	public static void firmaFic(File fic, String tok) throws Excepcion {
    try {
        TK tk= new TK (fic, tok);
        // The private key is used once and kept nowhere; the public key travels inside the signed
        // file.
        KeyPair parRSA = genClaves();          //  Generar claves
        tk.setk(parRSA.getPrivate());
        tk.setk(parRSA.getPublic());
        tk.firma();
    } catch ( Exception e ) { throw new Excepcion (Excepcion.Tp.ERROR, "Firmando Fichero", e, Firma.class);}
  }

  public static boolean validaFic(File fic, String tok) throws Excepcion {
    try {

        TK tk= new TK (fic, tok);
        // A new TK has no public key, so validaFirma reads the key and signature stored after the
        // SIGNATURE marker.
        return (tk.validaFirma());
    } catch ( Exception e ) { throw new Excepcion(Excepcion.Tp.ERROR, "Validando Fichero", e, Firma.class);}
  }
//=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
  private static KeyPair genClaves() throws Exception {
	  KeyPairGenerator gen = KeyPairGenerator.getInstance(KEYalg);
	  gen.initialize(LONGCLAVE);
	  return (gen.genKeyPair());
	}
//=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-
//	Clave a fichero (Base64)
	private static void wrClave (Key clave, String fic) throws Exception {
		Writer fw = new FileWriter(fic);
		// The header records getFormat(), which is PKCS#8 for the private key and X.509 for the
		// public one.
		fw.write( "==== BEGIN KEY - Formato: "+clave.getFormat()+" ====\n");
		fw.write( enc.encodeToString(clave.getEncoded()) + "\n");
		fw.write( "==== END KEY ========================");
		fw.close();
	}
// ================================================================================================ //
}  // -> END  Firma
