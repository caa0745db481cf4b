/*
 * Parent license model: holds a license file's data for both reading and generation, along with
 * the token words and the Feature type that LicV2 reuses. The File constructor walks the file with
 * a whitespace Scanner, taking the first token of each line to pick a handler, until SIGNATURE or
 * the end. Handlers pull their values from the same Scanner, so the order of reads matters.
 * producto and most flags are set only through setters and feed LicV2's file naming.
 */
package Modelo;

import Comun.Excepcion;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Clase padre de tipos de licencias
 */
public class Licencia {
	
	// TOKENS LICENCIA
	public static final String tokSERVIDOR = "SERVER";
	protected static final String tokVERS  = "VERSION"; 
	public static final String tokFECHACAD = "EXPIRES";
	protected static final String tokFEATURE  = "FEATURE";
	/** Token signatura */
	public static final String tokFIRMA = "SIGNATURE";

	protected static final String tokLOCAL = "COD_LOCAL";
	protected static final String tokREMOTO = "COD_REMOTO";
	/**
	 * Marks a line that readers skip: the rest of that line is discarded.
	 */
	protected static final String tokSALTAR = "¡¡¡";
	
	public static final String FTVALORDEF = "*";
	public static final String fmtFECHACAD = "dd-MM-yyyy";
	public static final String IdLICPERM = "00-00-0000";
	
	protected Scanner sc;
	protected static final String scFF = "";
	
	// DATOS PARA GENERACION FICHERO
	protected String producto;
	/**
	 * firmada is set by LicV2 after checking a signature; multiple, flotante, controlada and
	 * backup select the qualifier letters and suffix in LicV2's file names.
	 */
	protected boolean firmada  = false, normasBanc  = false, multiple = false,
					  flotante = false,  controlada = false, backup   = false;
	protected String server;
	/** Puede contener varios ID separados por ;  */
	protected String[] hostIDs;
	protected String version;
	protected String expires;
	/** Sistema operativo objetivo */
	protected String SO;
	/** Lista Features generales (sin entidades) */
	protected ArrayList<Feature> features = new ArrayList<Feature>();

	// Entidades locales del feature "local", separadas por ;
	protected String[] entLocales;
	
	// Entidades remotas del feature "remoto", separadas por ;
	protected String[] entRemotas;
	
	// Pares local-remoto de los features específicos
	protected ArrayList<LocRem> ftProxy;
	protected ArrayList<LocRem> ftTcp;
	protected ArrayList<LocRem> ftDes;
	protected ArrayList<LocRem> ftRsa;
	protected ArrayList<LocRem> ftLzw;

	// RELACION LOCAL-REMOTO DE UN FEATURE ESPECIFICO
	private class LocRem {
		private String local, remoto, app;
	}
	
	// UN FEATURE: NOMBRE VALOR y EXPIRES
	public class Feature {
		/**
		 * valor defaults to FTVALORDEF when only a name is given. A null caducidad means no
		 * expiry, and LicV2 then writes no EXPIRES for the feature.
		 */
		String nombre, valor = FTVALORDEF, caducidad;
		public Feature(String nombre) {this.nombre = nombre;}
		public Feature(String nombre, String valor) {
			this.nombre=nombre; this.valor=valor;
		}
		public String getNombre() {return nombre;}
		public String getValor() {return valor;}
		public void setValor(String valor) {this.valor = valor;}
		public String getCaducidad() {return caducidad;}
		public void setCaducidad(String caducidad) {this.caducidad = caducidad;}
		@Override 
		public String toString(){return nombre;};
	}
	
	
	public Licencia() {
		// Mantiene locales,remotos y especiales NULL
	}
	
	/** Crea objeto a partir de un fichero de licencia */
	@SuppressWarnings("unused")
	public Licencia(File lic) throws Excepcion {
		try {
			sc = new Scanner(lic);
			String tipolin; 
			// The first token of each line picks the handler. Reading stops at SIGNATURE so that
			// the signature block is never parsed as data.
			while(sc.hasNextLine() && !(tipolin = sc.next()).equals(tokFIRMA))
				switch (tipolin) {
				case tokSERVIDOR: scanServidor(); break;
				// Example: "v12" loses its first character, gives 12.0, is divided by 10 and
				// becomes "1.2".
				case tokVERS: version = String.valueOf(Float.parseFloat(
						sc.next().substring(1))/10); break;
				case tokFECHACAD: expires = sc.next(); break;
				case tokFEATURE: scanFeature(); break;
				case tokSALTAR: sc.nextLine();
					break;
				default: throw new Excepcion(Excepcion.Tp.ERROR, "Token imprevisto => " + tipolin, getClass());
				}
		}catch(Exception e){
			// Any failure, including the unknown-token Excepcion above, is wrapped in a single
			// loading error.
			throw new Excepcion(Excepcion.Tp.ERROR, "Cargando Datos Licencia", e, getClass());
			  
		}finally{
			sc.close();
		}
	}

	/**
	 * Example: "SERVER srv1 H1;H2" gives server "srv1" and hostIDs H1 and H2. With nothing after
	 * the name, hostIDs stays null, which LicV2 treats as floating.
	 */
	protected void scanServidor() throws Excepcion{
		server = sc.next();
		// puede tener multiples hosts separados ;
		String restolin = sc.nextLine().trim();
		if (!restolin.isEmpty())
			hostIDs = restolin.split(";");
	}

	private void scanFeature() {
		// Every feature, special ones included, is also kept in the general list. Only the
		// local-remote features read the rest of their line.
		Feature feat = new Feature(sc.next(), sc.next());
		switch (feat.nombre) {
		case "local": 
			entLocales = feat.valor.split(";");
			break;
		case "remoto":
			entRemotas = feat.valor.split(";");
			break;
		case "os": 
			SO = feat.valor; 
			break;
			// Especiales de local remoto
		case "proxy":
			ftProxy = scanLocRem();
			break;
		case "tcp":
			ftTcp = scanLocRem();
			break;
		case "des":
			ftDes = scanLocRem();
			break;
		case "rsa":
			ftRsa = scanLocRem();
			break;
		case "lzw":
			ftLzw = scanLocRem();
			break;
		}
		features.add(feat);
	}
	
	
	/*
	 * La linea contiene varios pares separados por ; ;
	 * Cada par tiene elementos separados por , ;
	 * Cada elemento tiene el orden indefinido  y adelantado por r o l
	 */
	private ArrayList<LocRem> scanLocRem() {
		// Example: "l=A,r=B;r=C,l=D" gives two pairs, local A with remote B and local D with
		// remote C. substring(2) drops the prefix letter and one separator, and any element not
		// starting with 'r' is taken as local. An empty rest gives null.
		String restoLin = sc.nextLine().trim();
		if (restoLin.isEmpty())
			return null;
		ArrayList<LocRem> lista = new ArrayList<LocRem>();
		for (String par : restoLin.split(";")) {
			LocRem lr = new LocRem();
			for (String elem : par.split(","))
				if (elem.charAt(0) == 'r')
					lr.remoto = elem.substring(2);
				else
					lr.local = elem.substring(2);
			lista.add(lr);
		}
		return lista;
	}
	
	//	Getters
	public String getServer() {return server;}
	public String[] getHostIDs() {return hostIDs;}
	public String getVersion() {return version;}
	public String getExpires() {return expires;}
	public String getSO() {return SO;}
	public ArrayList<Feature> getFeatures() {return features;}
	public String[] getEntLocales() {return entLocales;}
	public String[] getEntRemotas() {return entRemotas;}
	// Setters
	public void setServer(String server) {this.server = server;}
	public void setHostIDs(String[] hostIDs) {this.hostIDs = hostIDs;}
	public void setVersion(String version) {this.version = version;}
	public void setExpires(String expires) {this.expires = expires;}
	public void setSO(String sO) {SO = sO;}
	public void setFeatures(ArrayList<Feature> features) {this.features = features;}

	public String getProducto() {return producto;}
	public void setProducto(String producto) {this.producto = producto;}
	public boolean firmaOK() {return firmada;}
	public boolean conNormasBanc() {return normasBanc;}
	public boolean isControlada() {return controlada;}
	public void setControlada(boolean controlada) {this.controlada = controlada;}
	public boolean isBackup() {return backup;}
	public void setBackup(boolean backup) {this.backup = backup;}
	public boolean isMultiple() {return multiple;}
	public void setMultiple(boolean multiple) {this.multiple = multiple;}

}
