/*
 * Runs the one terminal job named by the first argument through the static calls of
 * WinEPTS_Wrapper. It then prints the receipt, read back through a wrapper instance, and the
 * status left in POS.lastMsg.
 */
import PelteVan.POS;
import PelteVan.WinEPTS_Wrapper;

/**
 * The calling point-of-sale program's part: payment AMOUNT CASHIER RECEIPT, void or init.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        WinEPTS_Wrapper wrapper = new WinEPTS_Wrapper();
        String job = args.length > 0 ? args[0] : "";
        // Payment needs exactly three more arguments, and a non-numeric AMOUNT makes parseInt
        // throw out of main.
        if (job.equals("payment") && args.length == 4)
            WinEPTS_Wrapper.Payment(Integer.parseInt(args[1]), args[2], args[3]);
        else if (job.equals("void"))
            WinEPTS_Wrapper.Void();
        else if (job.equals("init"))
            WinEPTS_Wrapper.PinpadInit();
        else {
            System.out.println("usage: payment AMOUNT CASHIER RECEIPT | void | init");
            return;
        }
        System.out.println(wrapper.getReceipt() != null ? wrapper.getReceipt() : "No receipt.");
        System.out.println("Status: " + POS.lastMsg);
    }
}
