/*
 * Reads and writes version 2 license files. The File constructor parses a fixed order: SERVER,
 * VERSION, EXPIRES and the general FEATURE lines, then one or more COD_LOCAL blocks, each followed
 * by COD_REMOTO entries. Parsing ends at end of input or at SIGNATURE, which is checked with a key
 * built from idLic plus expiry. For generation, callers fill the fields and genNombre builds a
 * file name numbered after those already in DIRLICSv2. toFile then writes the text, and firmar or
 * firmaMk signs it; both need toFile first because they use licGenerada.
 */
package Modelo;

import Comun.Excepcion;
import Comun.Utiles;

import Segur.Firma;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Tipos Licencia v2
 * <p>Incluye generacion de licencia
 */
public class LicV2 extends Licencia {

	// prod, cualif, foto, servName
	private static final String IDfmt = "%2.2s.%.3s.%.9s.%.15s";
	// sec, control
	private static final String SERIEfmt = ".%d.lic%s";
	// prod, cualif, foto, servName, sec, control
	private static final String NOMBREfmt = IDfmt + SERIEfmt;
	/**
	 * Appended right after "lic" in the name when the license is controlada, e.g. ".1.licC".
	 */
	public static final String SUFctrl = "C";
	private static final String SEPnom = "\\.";
	/**
	 * Indexes into a name split on dots: "AB.MB.L1.srv.3.licC" splits into AB, MB, L1, srv, 3,
	 * licC, so the product is at 0 and the sequence is at 4.
	 */
	private static final int PRODpos = 0, NumSECpos = 4;
	public static final String ENTGEN = "*";

	/**
	 * Filled from the general "idLic" feature when reading and set to the file name by toFile;
	 * together with expires it forms the signing key.
	 */
	private String idLIC;
	// Lista entidades (local, remotos, features)
	private ArrayList<EntLocal> locales = new ArrayList<EntLocal>();

	// CLASES PARA LLEVAR DATOS EN LA LECTURA
	public class EntLocal {
		/**
		 * One COD_LOCAL block: its code, an optional EXPIRES (null when absent), its features and
		 * the COD_REMOTO entries that follow it.
		 */
		String codLocal;
		String expires;
		ArrayList<Feature> features = new ArrayList<Feature>();
		ArrayList<EntRemota> remotos = new ArrayList<EntRemota>();

		public String getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(String codLocal) {
			this.codLocal = codLocal;
		}

		public String getExpires() {
			return expires;
		}

		public void setExpires(String expires) {
			this.expires = expires;
		}

		public ArrayList<Feature> getFeatures() {
			return features;
		}

		public void setFeatures(ArrayList<Feature> features) {
			this.features = features;
		}

		public ArrayList<EntRemota> getRemotos() {
			return remotos;
		}

		public void setRemotos(ArrayList<EntRemota> remotos) {
			this.remotos = remotos;
		}

		@Override
		public String toString() {
			return codLocal;
		}

	}

	public class EntRemota {
		/**
		 * One COD_REMOTO entry, kept in the list of the COD_LOCAL block it follows.
		 */
		String codRemoto, expires;
		ArrayList<Feature> features = new ArrayList<Feature>();

		public String getCodRemoto() {
			return codRemoto;
		}

		public void setCodRemoto(String codRemoto) {
			this.codRemoto = codRemoto;
		}

		public String getExpires() {
			return expires;
		}

		public void setExpires(String expires) {
			this.expires = expires;
		}

		public ArrayList<Feature> getFeatures() {
			return features;
		}

		public void setFeatures(ArrayList<Feature> features) {
			this.features = features;
		}

		@Override
		public String toString() {
			return codRemoto;
		}

	}

	/**
	 * Used for generation: data arrive through setters and setLocales before genNombre and toFile
	 * are called.
	 */
	public LicV2() {
		super();
	}

	@SuppressWarnings("unused")
	public LicV2(File lic) throws Excepcion {
		try {
			sc = new Scanner(lic);
			scanServidor();
			scanVersion();
			scanCaducidad();
			String toklin = scanFeatsGen();
			// The general FEATURE list ends at the first other token, and that token must open the
			// first local block.
			if (!toklin.equals(tokLOCAL))
				throw new Excepcion(Excepcion.Tp.ERROR,
						"Token <" + toklin + ">; Esperado: " + tokLOCAL,
						getClass());
			toklin = scanLocal();
			// An empty string means the input ran out after the entities, so the file is accepted
			// unsigned; the signature is checked only when SIGNATURE follows. genClave here uses
			// the idLic and expiry parsed above.
			if (toklin.equals(tokFIRMA) || toklin.isEmpty()) {
				if (toklin.equals(tokFIRMA))
					firmada = Firma.validaFic(lic, genClave());
			} else
				throw new Excepcion(Excepcion.Tp.ERROR,
						"Token <" + toklin + ">; Esperado FF o Firma",
						getClass());
		} catch (Exception e) {
			throw new Excepcion(Excepcion.Tp.ERROR, "Cargando Datos Licencia",
					e, getClass());
		} finally {
			sc.close();
		}
	}

	/**
	 * When the token is the skip marker, the rest of that line is dropped and the token after it
	 * is returned instead.
	 */
	private String nextOK() {
		String tok = sc.next();
		if (tok.equals(tokSALTAR)) {
			sc.nextLine();
			tok = sc.next();
		}
		return tok;
	}

	private void chkNextTok(String tokOK) throws Excepcion {
		String tok = nextOK();
		if (!tok.equals(tokOK))
			throw new Excepcion(Excepcion.Tp.ERROR, "Token <" + tok
					+ ">; Esperado: " + tokOK, getClass());
	}

	@Override
	protected void scanServidor() throws Excepcion {
		chkNextTok(tokSERVIDOR);
		super.scanServidor();
	}

	private void scanVersion() throws Excepcion {
		chkNextTok(tokVERS);
		version = sc.next();
	}

	private void scanCaducidad() throws Excepcion {
		chkNextTok(tokFECHACAD);
		expires = sc.next();
	}

	/**
	 * Recursive: each further COD_LOCAL after the remote list is parsed by a nested call. The
	 * first token after the last block is returned.
	 */
	private String scanLocal() throws Excepcion {
		EntLocal loc = new EntLocal();
		loc.codLocal = sc.next();
		String toklin = sc.next();
		if (toklin.equals(tokFECHACAD)) {
			loc.expires = sc.next();
			toklin = sc.next();
		}
		if (toklin.equals(tokFEATURE))
			toklin = scanFeatsEnt(loc.features, false);
		if (!toklin.equals(tokREMOTO))
			throw new Excepcion(Excepcion.Tp.ERROR, "Token <" + toklin
					+ ">; Esperado: " + tokREMOTO, getClass());
		toklin = scanRemoto(loc.remotos);
		locales.add(loc);
		if (toklin.equals(tokLOCAL))
			// hay otro
			toklin = scanLocal();
		return toklin;
	}

	/**
	 * Returns the token that follows the remote list, or an empty string as soon as the input runs
	 * out.
	 */
	private String scanRemoto(ArrayList<EntRemota> rems) {
		EntRemota rem = new EntRemota();
		rem.codRemoto = sc.next();
		if (sc.hasNext() == false)
			return "";
		String toklin = sc.next();
		if (toklin.equals(tokFECHACAD)) {
			rem.expires = sc.next();
			if (sc.hasNext() == false)
				return "";
			toklin = sc.next();
		}
		if (toklin.equals(tokFEATURE))
			toklin = scanFeatsEnt(rem.features, true);
		rems.add(rem);
		if (toklin.equals(tokREMOTO))
			// Hay otro
			toklin = scanRemoto(rems);
		return toklin;
	}

	/**
	 * chkFF is true for remotes because their features may be the last thing in the file, while
	 * local features must be followed by COD_REMOTO.
	 */
	private String scanFeatsEnt(ArrayList<Feature> feats, boolean chkFF) {
		String tok;
		do {
			feats.add(scanFeature());
			if (chkFF && !sc.hasNext())
				return "";
		} while ((tok = nextOK()).equals(tokFEATURE));
		return tok;
	}

	private String scanFeatsGen() throws Excepcion {
		chkNextTok(tokFEATURE);
		String tok;
		do {
			scanFeatureGen();
		} while ((tok = nextOK()).equals(tokFEATURE));
		return tok;
	}

	/**
	 * idLic and os are taken out into fields instead of the general list; toFile puts them back
	 * with setFtInterna when writing.
	 */
	private void scanFeatureGen() throws Excepcion {
		Feature feat = scanFeature();
		switch (feat.nombre) {
		case "idLic":
			idLIC = feat.valor;
			break;
		case "os":
			SO = feat.valor;
			break;
		default:
			features.add(feat);
		}
	}

	private Feature scanFeature() {
		Feature feat = new Feature(sc.next(), sc.next());
		// findInLine only searches the rest of the current line, so an EXPIRES on the same line
		// sets caducidad and otherwise it stays null.
		if (sc.findInLine(tokFECHACAD) != null)
			feat.caducidad = sc.next();
		return feat;
	}

	/**
	 * Example: producto "ABC", multiple and backup set, first local "L1", server "srv",
	 * controlada, and no earlier files. The name is "AB.MB.L1.srv" plus ".1.licC". %2.2s cuts the
	 * product to two characters, and the server is cut to 15.
	 */
	public String genNombre() {
		// foto runs before the qualifiers are read because it recomputes flotante and multiple.
		String local = foto(), cualif = "";
		if (multiple)
			cualif = cualif.concat("M");
		if (flotante)
			cualif = cualif.concat("F");
		if (backup)
			cualif = cualif.concat("B");
		if (cualif.isEmpty())
			cualif = "N";
		String idLic = String.format(IDfmt, producto, cualif, local, server);
		return idLic
				+ String.format(SERIEfmt, genSec(idLic), controlada ? SUFctrl
						: "");
	}

	/**
	 * Returns the first local code when every code matches [0-9A-Z]{1,9}, "open" on the first one
	 * that does not, and null when there are no locals. flotante is true when no host IDs are set;
	 * multiple is updated only when every code is valid.
	 */
	private String foto() {
		flotante = (hostIDs == null);
		String ret = null, cod;
		for (EntLocal loc : locales) {
			cod = loc.getCodLocal();
			if (!Utiles.validaStr(cod, "[0-9A-Z]{1,9}"))
				return "open";
			if (ret == null)
				ret = cod;
		}
		multiple = (locales.size() > 1);
		return ret;
	}

	/**
	 * Takes the highest sequence among files in DIRLICSv2 whose name contains id and adds one,
	 * e.g. ".3." and ".5." give 6; no match gives 1.
	 */
	private static int genSec(String id) {
		int sec = 0, s;
		for (String fic : new File(Conf.DIRLICSv2).list())
			if (fic.contains(id) && (s = nomGetSec(fic)) > sec)
				sec = s;
		return ++sec;
	}

	public static int nomGetSec(String nomfic) {
		// Integer.valueOf throws NumberFormatException when the fourth dot-separated field is not
		// a number.
		return Integer.valueOf(nomfic.split(SEPnom)[NumSECpos]);
	}

	public static String nomGetProd(String nomfic) {
		return nomfic.split(SEPnom)[PRODpos];
	}

	private BufferedWriter bw = null;
	private String licGenerada;

	public File toFile(String nomFic) throws Exception {
		File fd = new File(nomFic);
		try {
			// os and idLic are written as general features so that the reader can recover them.
			// idLIC becomes the bare file name, without its directory.
			setFtInterna("os", SO);
			setFtInterna("idLic", idLIC = fd.getName());
			bw = new BufferedWriter(new FileWriter(fd));
			// dat gen
			wrDatGen();
			// entidades
			wrEntidades();
		} catch (Exception e) {
			throw new Excepcion(Excepcion.Tp.ERROR,
					"Generando fichero Licencia", e, getClass());
		} finally {
			bw.close();
		}
		// Set only after a successful write; firmar and firmaMk read it.
		licGenerada = nomFic;
		return fd;
	}

	private void wrDatGen() throws Exception {
		bw.write(tk(tokSERVIDOR) + server);
		// Each host ID is followed by ";", e.g. "SERVER srv H1;H2;". When read back, split(";")
		// drops the trailing empty part, giving H1 and H2.
		if (hostIDs != null) {
			bw.write(" ");
			for (String id : hostIDs)
				bw.write(id + ";");
		}
		bw.newLine();
		bw.write(tk(tokVERS) + version);
		bw.newLine();
		bw.write(tk(tokFECHACAD) + expires);
		bw.newLine();
		for (Feature ft : features)
			wrFeature(ft);
	}

	/**
	 * Writes each local as COD_LOCAL, EXPIRES, its features, then its remotes in the same pattern,
	 * which is the order scanLocal and scanRemoto expect.
	 */
	private void wrEntidades() throws Exception {
		for (EntLocal loc : locales) {
			bw.write(tk(tokLOCAL) + loc.codLocal);
			bw.newLine();
			bw.write(tk(tokFECHACAD) + loc.expires);
			bw.newLine();
			for (Feature ft : loc.features)
				wrFeature(ft);
			for (EntRemota rem : loc.remotos) {
				bw.write(tk(tokREMOTO) + rem.codRemoto);
				bw.newLine();
				bw.write(tk(tokFECHACAD) + rem.expires);
				bw.newLine();
				for (Feature ft : rem.features)
					wrFeature(ft);
			}
		}
	}

	private void wrFeature(Feature ft) throws Exception {
		// Name, value and optional EXPIRES share one line so that scanFeature's findInLine finds
		// the expiry.
		bw.write(tk(tokFEATURE) + tk(ft.nombre) + ft.valor);
		if (ft.caducidad != null)
			bw.write(" " + tk(tokFECHACAD) + ft.caducidad);
		bw.newLine();
	}

	private static String tk(String s) {
		return s + " ";
	}

	public String genClave() {
		// %H formats the hashCode of idLIC + expires as uppercase hex, so reading and writing must
		// agree on both the idLic value and the expiry.
		return String.format("%H", idLIC + expires);
	}

	public void firmar() throws Excepcion {
		Firma.firmaFic(new File(licGenerada), genClave());
	}

	public void firmaMk() throws Excepcion {
		try {
			// The generated file is moved into DirMKLIC as a temporary file. The external command
			// then runs there with one -h per host and -n server, and its output is redirected
			// through cmd to the original path. It is waited for before the temporary file is
			// deleted.
			File tmp = new File(Conf.MKLICdat);
			if (!new File(licGenerada).renameTo(tmp))
				throw new Excepcion(Excepcion.Tp.ERROR,
						"Renombrando licencia al temporal", getClass());
			String parIds = "";
			if (hostIDs != null)
				for (String str : hostIDs)
					parIds = parIds.concat(" -h " + str);
			String mklicens = Conf.MKLICENS + parIds + " -n " + server + " >"
					+ licGenerada;
			Runtime.getRuntime().exec(mklicens, null, new File(Conf.DirMKLIC))
					.waitFor();
			tmp.delete();
		} catch (IOException e) {
			// This message carries no cause, unlike the one for other failures below.
			throw new Excepcion(Excepcion.Tp.ERROR,
					"Ejecutando comando de firma", getClass());
		} catch (Throwable e) {
			throw new Excepcion(Excepcion.Tp.ERROR,
					"Preparando firma de licencia", e, getClass());
		}
	}

	// Añade un feature interno a la lista general
	private void setFtInterna(String nom, String valor) {
		// Appends to the general list that wrDatGen writes.
		features.add(new Feature(nom, valor));
	}
	
	public String getIdLIC() {
		return idLIC;
	}

	public ArrayList<EntLocal> getLocales() {
		return locales;
	}

	public void setLocales(ArrayList<EntLocal> locales) {
		this.locales = locales;
	}

}
