package Segur;

import Comun.Excepcion;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;

//==================================================================================//
//     DESCP:  Encapsula funcinalidad de TOKEN USUARIO - firma
//==================================================================================//
class TK {

  private File src;

	private transient byte[] tks1;	//		Firma del Usuario
	private transient byte[] tk;	//		SEMILLA Fichero	(interna)
	private transient byte[] tks2;			// Firma del sistema

	private transient PrivateKey pk;
	private transient PublicKey pbk;


  private Signature ff;
  private KeyFactory kf;


// +-+- Implementa Clave para Segur Local basada en la clave de usuario +-+-//
  protected TK (File fic, String tok) throws Exception {
    src = fic;
	gentk(tok);
	ff = Signature.getInstance(Firma.FIRMalg);
	kf = KeyFactory.getInstance(Firma.KEYalg);
  }

  /**
   * Signed data is the seed bytes, then every whitespace-separated token of the file except
   * signature blocks, so spacing and line breaks are not covered.
   */
  protected void firma() throws Exception {
      // --Enmarcar el fichero
      ff.initSign(this.pk);
      ff.update(this.tk);
      PublicKey k= this.pbk;     // scanDat lee la clave de una firma previa
      scanDat(true);
      tks1= ff.sign();
      // Restored so the appended block carries the key matching pk, not one from an earlier block.
      this.pbk= k;
      // Re-signing adds another block, and validation uses the last one because getTks overwrites
      // on each marker.
      genFicFdo();
  }
  protected boolean validaFirma() throws Exception {
    // A key given through setk takes precedence over the file's.
    if (pbk==null) { scanDat(false); }   // Lee clave publica y firma del fichero
    ff.initVerify(pbk);
    // Seed first, in the same order as firma, or verification fails.
    ff.update(tk);
    scanDat(true);
    return ff.verify(tks1);
  }

  protected void setpk(File pk) {
	  }

	protected void setk(PrivateKey k) {
	    this.pk=k;

	}
	protected void setk(PublicKey k) {
	    this.pbk=k;

	}

	protected void setpk(Path pkf) throws Exception {
      this.pk= kf.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(pkf)));
	  }

  protected void settks2(byte[] tk) {
      this.tks2=tk;
	  }

// Semilla interna: hash del token de usuario
protected void gentk(String sem) throws Exception {
  // A null token maps to "FicDef", so signing and validating with null still match.
  this.tk= (String.format( "%h", "TOK"+(sem==null?"FicDef":sem))).getBytes("UTF-8");
  System.out.println("sem-***"+ " tk-" + this.tk.toString());
}

// Hash del dato + marca de tiempo en hexadecimal
protected static String genClave(String dat) {
  return( String.format( "%H", dat) + String.format("%X", new Date().getTime()));
}
private void KKscanDat() throws Excepcion {
  Scanner sc=null;
  try {
    sc = new Scanner (src);
    while (sc.hasNext()) {
      ff.update(sc.next().getBytes("UTF-8"));
      }
    }
  catch ( Exception e ) { throw new Excepcion(Excepcion.Tp.ERROR, "Tratando Datos para firma", e, this.getClass());}
  finally { if (sc != null) sc.close(); }
}

private void scanDat(boolean up) throws Excepcion {
  Scanner sc=null;
  try {
    sc= new Scanner (this.src);
      while (sc.hasNext()) { //--EL SCANNER COMPARA CON TOKEN CADA UNO DE LOS DATOS DEL FICHERO
        String tok=sc.next();
        // Any token equal to the marker starts a block, and its next two tokens never enter the
        // signed data.
        if ( tok.equals(Firma.FIRMtit)) {
          getTks(sc);
          continue;
          }
        else if (up) ff.update(tok.getBytes("UTF-8"));    // Datos del fichero a la firma
      }
  }
  catch ( Exception e ) { throw new Excepcion(Excepcion.Tp.ERROR, "Tratando Datos", e, this.getClass());}
  finally { if (sc != null) sc.close(); }
}
// Lee clave publica y firma tras la marca de firma
private void getTks(Scanner sc) throws Exception {
  Base64.Decoder dec= Base64.getDecoder();
  // Two tokens must follow the marker; a missing one throws, and scanDat wraps it as Excepcion.
  pbk= kf.generatePublic(new X509EncodedKeySpec(dec.decode(sc.next())));
  tks1= dec.decode(sc.next());
  System.out.println("S> k:"+pbk.getEncoded().length+"/f:"+tks1.length+"/c:"+tk.length);
}

private void genFicFdo() throws Exception {
  Base64.Encoder enc= Base64.getEncoder();
  String ln= System.lineSeparator();
  Writer fw = new FileWriter(this.src, true);
  fw.write( Firma.FIRMtit +ln);
  // Base64 without line breaks stays one Scanner token, as getTks expects.
  fw.write( enc.encodeToString(pbk.getEncoded()) + ln);
  fw.write( enc.encodeToString(this.tks1) + ln);
  fw.close();
  }
}  //<- TK
