package si.valrinia.POS_local.obracun;

import java.util.List;

import si.valrinia.POS_local.common.OrderViewModel;

class MinMax
{
    public static  class MinMaxResult{
        public final Integer min, max;
        public MinMaxResult(Integer mn, Integer mx){
            min = mn;
            max = mx;
        }
    }

    /**
     * Returns min and max of the third dash-separated part of the invoice numbers; both are null
     * when no number qualifies.
     */
    public MinMaxResult findMinMax(List<OrderViewModel> mdls){
        Integer mini = null, maxi = null;

        for(OrderViewModel mdl : mdls){
            String invoiceNumber = mdl.getInvoiceNumber();
            String[] parts = invoiceNumber.split("-"); // Split by '-'

            // The third part (index 2) should be the number we're interested in
            if (parts.length == 3) {
                try {
                    int number = Integer.parseInt(parts[2]); // Convert last part to an integer

                    // Set min and max
                    if (mini == null || number < mini) {
                        mini = number;
                    }
                    if (maxi == null || number > maxi) {
                        maxi = number;
                    }
                } catch (NumberFormatException e) {
                    // Handle the exception if the invoice number isn't in the expected format
                    System.err.println("Invalid format for invoice number: " + invoiceNumber);
                }
            }
        }
        return new MinMaxResult(mini, maxi);
    }
}
