package si.valrinia.POS_local.orders_full.exporting;

import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.IDataAccessor;

public class OrderExporter {

	IDataAccessor instance;
	public OrderExporter(IDataAccessor instance) {
		this.instance = instance;
	}
	
	public void exportOrder(OrderViewModel model) throws Exception {
		String ser = model.getContent();
		String date = model.getDateString();
		String komentar = model.getComment();
		// getComment must not be null. Spaces, newlines and slashes become "_" and the comment is cut to 40
		// characters for the file name; an empty comment gives "<date>-.txt".
		if (komentar.length() > 0) {
			komentar = komentar.replace(' ','_').replace('\n','_').replace('/','_');
			komentar = komentar.substring(0, Math.min(40, komentar.length()));
		}
		// An order with the same date and comment replaces the earlier file.
		instance
				.UploadWithOverwrite("/" + date + "-" + komentar + ".txt", ser);
	}
	
}
