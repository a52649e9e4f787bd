/*
 * Checks how RecPayToVoucherPrintNew adds electronic receipts to a voucher print. It uses
 * HostExample.print, which gives one text or image row per printed item, and the static
 * receiptImageProcess, which crops an image to its content. The vouchers and receipts come from
 * HostExample.setUpVoucher, and some tests save or link more records of their own.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecPayToVoucherPrintNewTest {

    @BeforeClass
    public static void host() throws Exception {
        HostExample.setUpHost();
        HostExample.setUpVoucher();
    }

    @Test
    public void printsMessageRowThenCroppedPdfThenCroppedImage() throws Exception {
        List<String> rows = HostExample.print(6001L, "EleReceipt");
        assertEquals(3, rows.size());
        assertEquals("text 该电子回单【7003】无文件类型路径。", rows.get(0));
        // the PDF, found through its file id, is rendered at 2.5 x (1530 x 1980) and cut to its box
        assertTrue(rows.get(1), rows.get(1).matches("image .*/filestore/image/tmc/1/elecreceipt/receipt/\\d+/receipt.*\\.png \\(100\\d x 50\\d\\)"));
        assertTrue(rows.get(2), rows.get(2).matches("image .*\\.png \\(301 x 221\\)"));
    }

    @Test
    public void leavesTheTempFilesOfAnotherPrintAlone() throws Exception {
        // Files of the same names in the working folder must come back unchanged, so the print has
        // to use temp files of its own.
        for (String temp : new String[]{"receipt.pdf", "receipt.png"}) {
            Files.write(Paths.get(temp), temp.getBytes("UTF-8"));
        }
        try {
            assertEquals(3, HostExample.print(6001L, "EleReceipt").size());
            for (String temp : new String[]{"receipt.pdf", "receipt.png"}) {
                assertEquals(temp, new String(Files.readAllBytes(Paths.get(temp)), "UTF-8"));
            }
        } finally {
            for (String temp : new String[]{"receipt.pdf", "receipt.png"}) {
                Files.deleteIfExists(Paths.get(temp));
            }
        }
    }

    @Test
    public void imageReceiptThatFailsToDownloadDoesNotStopThePrint() throws Exception {
        DynamicObject voucher = HostExample.bill("gl_voucher", 6003, "V-6003");
        // Copies 6001's source bill type so 6003 is treated like 6001; 6004 in the next test,
        // saved without it, prints nothing.
        voucher.set("sourcebilltype", BusinessDataServiceHelper.loadFromCache(new Object[]{6001L}, "gl_voucher").get(6001L).getDynamicObject("sourcebilltype"));
        DynamicObject missing = HostExample.bill("bei_elecreceipt", 7004, "R-7004");
        // Receipt 7004 claims a file under a path that cannot be downloaded, yet the print still
        // yields two rows, the first being 7002's cropped image.
        missing.set("fileflag", true);
        missing.set("uploadfilename", "/tmc/1/bei/receipt-7004.png");
        BusinessDataServiceHelper.save(voucher, missing);
        HostExample.RECEIPTS.link("gl_voucher", 6003L, 7002L);
        HostExample.RECEIPTS.link("gl_voucher", 6003L, 7004L);
        List<String> rows = HostExample.print(6003L, "EleReceipt");
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("(301 x 221)"));
    }

    @Test
    public void voucherWithoutReceiptsOrOtherSourceAddsNothing() throws Exception {
        assertTrue(HostExample.print(6002L, "EleReceipt").isEmpty());
        BusinessDataServiceHelper.save(HostExample.bill("gl_voucher", 6004, "V-6004"));
        HostExample.RECEIPTS.link("gl_voucher", 6004L, 7002L);
        assertTrue(HostExample.print(6004L, "EleReceipt").isEmpty());
        assertTrue(HostExample.print(6001L, "Other").isEmpty());
    }

    @Test
    public void cutsWhiteMarginAroundTheContent() throws Exception {
        BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 100; x++) {
                // A 100 x 80 image with a black box over columns 10 to 89 and rows 20 to 59 on
                // light grey 240, which must count as margin.
                boolean dark = x >= 10 && x <= 89 && y >= 20 && y <= 59;
                image.setRGB(x, y, dark ? Color.BLACK.getRGB() : new Color(240, 240, 240).getRGB());
            }
        }
        File source = File.createTempFile("margin", ".png");
        File target = File.createTempFile("cut", ".png");
        ImageIO.write(image, "png", source);
        RecPayToVoucherPrintNew.receiptImageProcess(source.getPath(), target.getPath());
        BufferedImage cut = ImageIO.read(target);
        // The box is 80 x 40 yet the cut is 81 x 41. With black at (1,1) and (80,40), the box
        // fills columns 1 to 80 and rows 1 to 40, so one margin pixel is kept on the left and top
        // only.
        assertEquals(81, cut.getWidth());
        assertEquals(41, cut.getHeight());
        assertEquals(Color.BLACK.getRGB(), cut.getRGB(1, 1));
        assertEquals(Color.BLACK.getRGB(), cut.getRGB(80, 40));
    }
}
