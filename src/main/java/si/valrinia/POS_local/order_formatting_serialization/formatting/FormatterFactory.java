/*
 * Chooses between two families of formatters, the Napredni classes and the Osnovni ones, from the
 * napredna flag set at construction. Every header, body wrapper, item and footer formatter
 * obtained from one factory therefore belongs to the same family. Fiscal data and the tax-payer
 * flag reach only the Napredni classes, and barkodaNaPostavki reaches only
 * OsnovniPostavkaFormatter.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.Map;

import si.valrinia.POS_local.order_formatting_serialization.RowFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

// AbstractFactory
public class FormatterFactory {	
	boolean napredna;
	private final boolean barkodaNaPostavki;

	public FormatterFactory(boolean napredna) {
		// Defaults barkodaNaPostavki to true, so Osnovni items print their barcode unless the
		// two-argument constructor turns it off.
		this(napredna, true);
	}
	
	public FormatterFactory(boolean napredna, boolean barkodaNaPostavki) {
		this.napredna = napredna;
		this.barkodaNaPostavki = barkodaNaPostavki;
	}
	
	public IHeaderFormatter GetHeaderFormatter(Map<String, String> headerMap, FursFiscalData fursFiscalData) {
		if(napredna) return new NapredniHeaderFormatter(headerMap, fursFiscalData);
		
		else return new OsnovniHeaderFormatter();
	}

	public IWrapperFormatter GetBodyWrapper(RowFormatter rf, boolean davcniZavezanec) {
		if(napredna) return new NapredniWrapperFormatter(rf, davcniZavezanec);
		else return new OsnovniWrapperFormatter(rf);
	}

	public IPostavkaFormatter GetPostavkaFormatter(Row postavka, Row header, boolean davcniZavezanec) {
		if(napredna) return new NapredniPostavkaFormatter(postavka, header, davcniZavezanec);
		else return new OsnovniPostavkaFormatter(postavka, header, barkodaNaPostavki);
	}

	public IFooterFormatter GetFooterFormatter(boolean dobavnica, FursFiscalData fursFiscalData) {
		if(napredna) {
			// The dobavnica flag only matters on the Napredni path; the Osnovni path always gets a
			// footer formatter that returns an empty list.
			if(dobavnica) return new DobavnicaFooterFormatter();
			else return new RacunFooterFormatter(fursFiscalData);
		}
		else return new OsnovniFooterFormatter();
	}
	

}
