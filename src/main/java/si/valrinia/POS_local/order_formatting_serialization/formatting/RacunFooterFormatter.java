/*
 * Builds the receipt footer lines: payment method and operator first, then either the test-receipt
 * branch or the EOR, ZOI and verification QR lines. Both branches end with the UPN QR block. A
 * missing payment method, operator or ZOI throws a RuntimeException that stops printing, while a
 * missing EOR only prints a placeholder. The FursFiscalData is held only to compute the fiscal
 * invoice number passed to the UPN block.
 */
package si.valrinia.POS_local.order_formatting_serialization.formatting;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice.structs.SFurs_QRCode;
import si.valrinia.POS_local.upn_qr.UpnQrBlock;

class RacunFooterFormatter implements IFooterFormatter {
private final FursFiscalData fursFiscalData;

public RacunFooterFormatter(FursFiscalData fursFiscalData) {
	this.fursFiscalData = fursFiscalData;
}

@Override
public List<String> Format(OrderViewModel mdl, int row_width) {
	return FormatFooter(mdl, row_width);
}

	private List<String> FormatFooter(OrderViewModel mdl, int row_width) {
		List<String> ret = new ArrayList<>();
		//payment method
		throwIfNullElseAddLine(ret, "Vrsta plačila", mdl.getPaymentMethod());

		// A null operator gets its own message here, while an empty operator name is caught by
		// throwIfNullElseAddLine with the generic message.
		if (mdl.getIzstavljalecUsername() == null) throw new RuntimeException("Ne morem tiskati računa če ni izstavljalca!");
		throwIfNullElseAddLine(ret, "Operater", mdl.getIzstavljalecUsername());

		// Test receipts return early, so they need no ZOI and get no EOR line or verification QR
		// code.
		if (TestIssuing.isTestRacun(mdl)) {
			ret.add("TESTNI RAČUN");
			ret.add("NI FISKALIZIRAN");
			ret.addAll(UpnQrBlock.forRacun(mdl,
			 NapredniHeaderFormatter.fiscalInvoiceNumber(fursFiscalData, mdl), row_width));
			return ret;
		}

		//EOR and ZOI (a missing EOR prints as "Ni povezave")
		String eorReported = mdl.getEor();
		String eorLine = eorReported != null && !eorReported.isEmpty() ? "EOR: " + eorReported : "EOR: Ni povezave";
		String zoi = mdl.getZoi();
		if (zoi == null || zoi.isEmpty())
			throw new RuntimeException("Ne morem tiskati računa s praznim ZOI!");
		appendEorAndZoi(ret, eorLine, zoi, row_width);

		//qr code
		String linkZaVerificiranje = SFurs_QRCode.normalize(mdl.getQrCode());
		// The normalized verification link is placed inside a qrcode tag of size 20 within the
		// line's markup.
		ret.add("{C{C{<qrcode size='20'>" + linkZaVerificiranje + "</qrcode>}C}C}");
		ret.addAll(UpnQrBlock.forRacun(mdl,
		 NapredniHeaderFormatter.fiscalInvoiceNumber(fursFiscalData, mdl), row_width));
		return ret;
	}

//The EOR line wraps to the paper row width, preferring a break after a hyphen;
//"ZOI:" shares the last row when it fits there, otherwise it takes its own line.
//The ZOI value follows on its own line.
static void appendEorAndZoi(List<String> ret, String eorLine, String zoi, int row_width) {
	// Worked case with row_width 10 and "EOR: ab-cdefgh" (14 chars): the hyphen is at index 7, so
	// "EOR: ab-" is emitted and "cdefgh" remains. 6+1+4 = 11 exceeds 10, so "cdefgh", "ZOI:" and
	// the ZOI value each get their own line.
	String rest = eorLine;
	while (rest.length() > row_width) {
		// Searching only up to row_width-1 keeps the hyphen inside the chunk, so the chunk never
		// exceeds the width. With no hyphen, lastIndexOf gives -1, cut becomes 0, and the line is
		// cut hard at row_width.
		int cut = rest.lastIndexOf('-', row_width - 1) + 1;
		if (cut <= 0) cut = row_width;
		ret.add(rest.substring(0, cut));
		rest = rest.substring(cut);
	}
	String zoiTag = "ZOI:";
	if (rest.length() + 1 + zoiTag.length() <= row_width) ret.add(rest + " " + zoiTag);
	else {
		ret.add(rest);
		ret.add(zoiTag);
	}
	ret.add(zoi);
}

	void throwIfNullElseAddLine(List<String> list, String title, String content) {
		// Null and "" are both rejected, and the title is put into the error message.
		if (content == null || content.equals(""))
			throw new RuntimeException("Ne morem tiskati računa s praznim " + title + "!");
		list.add(title + ": " + content);
	}
}
