// Stand-in of the kd.bos platform: prints jobs to a file (plain text rows in place of a PDF) and gives its path.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.print.PrintJob;
import standin.Prints;

public class PrintServiceHelper {
    public static String createPdfUrl(List<PrintJob> printJobs) {
        return Prints.print(printJobs);
    }
}
