/*
 * Holds the application settings as static constants. Built-in defaults for BASE, DirMKLIC and
 * DIRLICSv2 back a Properties object, which is filled from App.conf in the working directory while
 * the class initialises. Static fields initialise in declaration order, so the defaults and the
 * load must stay above every constant that reads parms.
 */
package Modelo;

import Comun.Excepcion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Properties;

/**
 * Configuración general de la Aplicacion
 */
public class Conf {
	private static final String FCONF = "App.conf";
	private static Properties defecto = setDefProp();
	private static Properties parms = new Properties(defecto);
	@SuppressWarnings("unused")
	private static boolean cargada = carga();
	public static final String BASE = parms.getProperty("BASE");
	public static final String LICDEF = "licencia.dat";
	public static final String FLIC = BASE + "/"  + LICDEF;
	public static final String SEPcols = ":";
	public static final String NULLpar = "-";
	
	public static final String DirMKLIC = parms.getProperty("DirMKLIC");
	public static final String MKLICENS = "cmd /c echo MKLIC_PASSWORD | mklicens -g";
	public static final String MKLICdat = DirMKLIC + "/" + LICDEF + ".tmp";
	
	public static final String DIRLICSv2  = parms.getProperty("DIRLICSv2");

	private static Properties setDefProp() {
		Properties prop=new Properties();
		prop.setProperty("BASE", ".");
		prop.setProperty("DirMKLIC", "C:/SwLic/mklic");
		prop.setProperty("DIRLICSv2", "C:/Lics");
		return prop;
	}
	
	private static boolean carga() {
		boolean ret = false;
		try {
			parms.load(new BufferedReader(new FileReader(FCONF)));
			parms.list(System.out);
			ret = true;
		} catch (Exception e) {
			// The failure is handed to a new Excepcion and is not thrown, so class loading goes on
			// and every getProperty lookup falls back to the values from setDefProp.
			new Excepcion(Excepcion.Tp.ERROR, "Cargando Configuraci\u00f3n", e, Conf.class);
		}
		return ret;
	}
}
