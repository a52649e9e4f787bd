/*
 * Runs the module's duplicate-push check, e-receipt lookup plug-in and voucher print plug-in the
 * way the host platform would, and prints each result. setUpHost must run first: it registers the
 * entity types and the shared receipt service, and it drops the duplicate tables left by earlier
 * runs. payApply and payBill save linked source and target bills, and push builds their check data
 * before running the check in a new transaction. main then runs the enum, duplicate-check,
 * receipt-lookup and voucher-print jobs in that order, and the tests reuse these same helpers.
 */
package example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.BuildBillInfoBase;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetUtil;
import kd.bos.ext.tmc.duplicatecheck.check.DuplicatePushCheckService;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.ext.tmc.enums.TaskExecuteStatusEnum;
import kd.bos.ext.tmc.enums.TaskQueryDerictionEnum;
import kd.bos.ext.tmc.plugin.ElecReceiptQueryPlugin;
import kd.bos.ext.tmc.plugin.RecPayToVoucherPrintNew;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.bei.ViewReceiptService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * The host's part: defines the entity types and bills, opens the transactions, creates the
 * module's real classes and fires the calls the host platform would make, printing what each job
 * gave back. Run it after stubs/start-db.
 */
public class HostExample {
    /**
     * The same "cas" route as DuplicateCommon.DBROUTE_CAS, so rows() and the setting writes read
     * and change the tables the check uses.
     */
    public static final DBRoute CAS = DBRoute.of("cas");
    /**
     * Source bill type (payment application) and target bill type (payment bill) of every push in
     * this example.
     */
    public static final String PAYAPPLY = "cas_payapplybill";
    public static final String PAYBILL = "cas_paybill";
    /**
     * One instance is both registered for dispatch and given every link, so links must be added
     * through this field to be seen by the registered service.
     */
    public static final ViewReceiptService RECEIPTS = new ViewReceiptService();

    /** Defines the entity types, registers the receipt service and clears the duplicate-check tables of earlier runs. */
    public static void setUpHost() {
        // The entry names declared here have to match those addRow fills, cas_payinfo for
        // applications and entry for payment bills.
        defineType(PAYAPPLY, "cas", "cas_payinfo");
        defineType(PAYBILL, "cas", "entry");
        // The remaining types are head-only: the no-check configuration used by the tests, and the
        // voucher and receipt entities used by the voucher print job.
        defineType("cas_extend_config", "cas");
        defineType("gl_voucher", "gl");
        defineType("bei_elecreceipt", "bei");
        DispatchServiceHelper.register("tmc", "bei", "viewreceipt", RECEIPTS);
        // Dropping all three duplicate tables makes every run start with nothing occupied; later
        // queries read these tables again, so recreating them is left to the module.
        for (String table : new String[]{"HEAD", "ENTRY", "DETAIL"}) {
            DB.execute(CAS, "DROP TABLE IF EXISTS T_CAS_DUPLICATE" + table);
        }
        // Clears the registry row of the head table as well, so the registry agrees with the
        // dropped tables; jobsOfDuplicateCheck prints that row again later.
        DB.execute(CAS, "DELETE FROM T_CAS_DUPLICATECHECKTABLE WHERE FTABLE = ?", new Object[]{"T_CAS_DUPLICATEHEAD"});
        // By default only the entry-level setting applies; the head setting is switched on only
        // where a job or test asks for it.
        setHeadSetting(false);
    }

    /** Puts in (or takes out of) T_CAS_DUPLICATESET a setting for pushes from the application's head to the bill's head. */
    public static void setHeadSetting(boolean present) {
        // Deleting FID 1 first lets calls repeat: true twice still leaves one row, and false
        // removes it.
        DB.execute(CAS, "DELETE FROM T_CAS_DUPLICATESET WHERE FID = ?", new Object[]{1L});
        if (present) {
            // Maps the application's head field payeeamount to the bill's head field actpayamt,
            // version 2, with a blank source-entry-id field; the tests expect that blank to read
            // back as "" and to appear as "-" in the setting key.
            DB.execute(CAS, "INSERT INTO T_CAS_DUPLICATESET (FID, FSBILLTYPE, FSPUSHENTITY, FSTOTALFIELD, FSPUSHFIELD, FTBILLTYPE, FTPUSEDENTITY,"
                    + " FTPUSEDFIELD, FVERID, FTSENTRYIDFIELD, FTSIDPOS, FTSIDFIELD, FTSTYPEPOS, FTSTYPEFIELD) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{1L, PAYAPPLY, "head", "payeeamount", "payeeamount", PAYBILL, "head", "actpayamt", 2, " ", "head", "sourcebillid", "head", "sourcebilltype"});
        }
    }

    /**
     * With no entries given, the type has only a head, as for the config, voucher and receipt
     * types.
     */
    private static void defineType(String name, String app, String... entries) {
        MainEntityType type = new MainEntityType(name, app, app);
        for (String entry : entries) {
            type.getProperties().add(new EntryProp(entry));
        }
        EntityMetadataCache.register(type);
    }

    /**
     * Builds a bill but does not save it; each caller sets its fields and then saves.
     */
    public static DynamicObject bill(String entity, long id, String billno) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        bill.set("billno", billno);
        return bill;
    }

    /**
     * namesAndValues must come in name, value pairs: index i is read as a field name and index i +
     * 1 as its value.
     */
    private static DynamicObject addRow(DynamicObject bill, String entry, long id, Object... namesAndValues) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(new DynamicObjectType(entry));
        row.set("id", id);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    /** A payment application with payee rows of the given amounts, ids id*10+1, id*10+2, ... */
    public static DynamicObject payApply(long id, String billno, double... amounts) {
        DynamicObject bill = bill(PAYAPPLY, id, billno);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < amounts.length; i++) {
            addRow(bill, "cas_payinfo", id * 10 + i + 1, "entry_payeeamount", BigDecimal.valueOf(amounts[i]));
            total = total.add(BigDecimal.valueOf(amounts[i]));
        }
        bill.set("payeeamount", total);
        BusinessDataServiceHelper.save(bill);
        return bill;
    }

    /** A payment bill pushed from a payment application: each row is {source id, source entry id, amount}. */
    public static DynamicObject payBill(long id, String billno, long[]... rows) {
        DynamicObject bill = bill(PAYBILL, id, billno);
        bill.set("sourcebilltype", PAYAPPLY);
        for (int i = 0; i < rows.length; i++) {
            addRow(bill, "entry", id * 10 + i + 1, "e_sourcebillid", rows[i][0], "e_sourcebillentryid", rows[i][1],
                    "e_payableamt", BigDecimal.valueOf(rows[i][2]));
        }
        BusinessDataServiceHelper.save(bill);
        return bill;
    }

    /** Builds the check data and runs the check as the host's save operation does, in a transaction rolled back on error. */
    public static Collection<BillDataInfo> push(OperateEnum operate, DynamicObject... paybills) {
        // Building runs before the transaction and the check runs inside it; on a refusal the
        // handle is marked for rollback before the exception leaves, so the check's writes do not
        // stay.
        Collection<BillDataInfo> infos = BuildBillInfoBase.getInstance().doBuildBillInfo(paybills, PAYBILL, operate);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DuplicatePushCheckService.getInstance().duplicatePushCheck(PAYBILL, infos, operate);
            } catch (KDException e) {
                tx.markRollback();
                throw e;
            }
        }
        // The built infos are returned so callers can inspect or re-send them.
        return infos;
    }

    /**
     * Runs a query and turns each row into a line of values joined by " | ", with decimals
     * trimmed.
     */
    public static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // The column count comes from the select list before " FROM ": "SELECT FSBILLNO, FSAMOUNT,
        // FTAMOUNT FROM ..." gives 3, so a comma inside a selected expression would be counted as
        // a column.
        int columns = sql.substring(0, sql.toUpperCase().indexOf(" FROM ")).split(",").length;
        try (DataSet ds = DB.queryDataSet("example", CAS, sql, new Object[0])) {
            while (ds.hasNext()) {
                Row row = ds.next();
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < columns; i++) {
                    String v = row.getString(i);
                    // Only decimal-looking values are trimmed: "600.0000" prints as 600 and
                    // "300.5000" as 300.5; toPlainString keeps 600 from printing as 6E+2, and
                    // integers and text pass through unchanged.
                    line.append(i == 0 ? "" : " | ").append(v != null && v.matches("-?\\d+\\.\\d+") ? new BigDecimal(v).stripTrailingZeros().toPlainString() : v);
                }
                out.add(line.toString());
            }
        }
        return out;
    }

    private static void printTables() {
        System.out.println("    head:   " + rows("SELECT FSBILLNO, FSAMOUNT, FTAMOUNT FROM T_CAS_DUPLICATEHEAD ORDER BY FSBILLID"));
        System.out.println("    entry:  " + rows("SELECT FSBILLENTRYID, FSAMOUNT, FTAMOUNT FROM T_CAS_DUPLICATEENTRY ORDER BY FSBILLENTRYID"));
        System.out.println("    detail: " + rows("SELECT FTBILLNO, FTBILLENTRYID, FTAMOUNT, FISRETURN FROM T_CAS_DUPLICATEDETAIL ORDER BY FTBILLENTRYID"));
    }

    /**
     * Only KDException is turned into a "refused" line; any other exception propagates and stops
     * main.
     */
    private static void attempt(String title, Runnable call) {
        try {
            call.run();
            System.out.println("  " + title + ": passed");
        } catch (KDException e) {
            System.out.println("  " + title + ": refused: " + e.getMessage());
        }
    }

    /**
     * setUpHost must come first, since every job needs the registered types and the cleared
     * tables.
     */
    public static void main(String[] args) throws Exception {
        setUpHost();
        jobsOfEnums();
        jobsOfDuplicateCheck();
        jobOfReceiptLookup();
        jobOfVoucherPrint();
    }

    private static void jobsOfEnums() {
        System.out.println("task status and query direction enums");
        // The unknown value and null show what the lookups give when no constant matches.
        for (String value : new String[]{"fail", "executing", "unknown", null}) {
            System.out.println("  TaskExecuteStatusEnum " + value + " -> " + TaskExecuteStatusEnum.getEnumByValue(value)
                    + " / " + TaskExecuteStatusEnum.getName(value));
        }
        for (String value : new String[]{"uptodown", "downtoup", "sideways"}) {
            System.out.println("  TaskQueryDerictionEnum " + value + " -> " + TaskQueryDerictionEnum.getEnumByValue(value)
                    + " / " + TaskQueryDerictionEnum.getName(value));
        }
    }

    private static void jobsOfDuplicateCheck() throws InterruptedException {
        System.out.println("duplicate-push settings of " + PAYAPPLY + " -> " + PAYBILL);
        // The head setting stays on for the rest of this job, so both settings apply from here on.
        setHeadSetting(true);
        for (Map.Entry<String, DuplicateSetInfo> set : DuplicateSetUtil.getDuplicateSetInfo(PAYAPPLY, PAYBILL).entrySet()) {
            System.out.println("  " + set.getKey() + " (amount " + set.getValue().getsTotalField() + ")");
        }
        // No setting connects cas_recbill to the payment bill; the tests expect null here, not an
        // empty map.
        System.out.println("  cas_recbill -> " + PAYBILL + ": " + DuplicateSetUtil.getDuplicateSetInfo("cas_recbill", PAYBILL));

        System.out.println("check data of PB-001 pushed from PA-001 (payee rows 600 and 400)");
        // PA-001 has rows 10011 = 600 and 10012 = 400; PB-001 pushes 600 and 300 of them, 900 of
        // the total 1000.
        DynamicObject apply = payApply(1001, "PA-001", 600, 400);
        DynamicObject pb1 = payBill(3001, "PB-001", new long[]{1001, 10011, 600}, new long[]{1001, 10012, 300});
        // Building alone occupies nothing; it only shows what each target row would claim from its
        // source row.
        for (BillDataInfo info : BuildBillInfoBase.getInstance().doBuildBillInfo(new DynamicObject[]{pb1}, PAYBILL, OperateEnum.OCCUPY)) {
            System.out.println("  " + info.getsBillNo() + "/" + info.getsEntryId() + " -> " + info.gettBillNo() + "/" + info.gettEntryId()
                    + " pushed " + info.gettPusedAmount() + " of " + info.getsPushAmount() + " (total " + info.getsTotalAmount()
                    + "), setting " + info.getDuplicateSetNumber());
        }
        // setUpHost deleted this registry row, so it shows up only if the calls above recorded the
        // head table again.
        System.out.println("duplicate-check tables recorded: "
                + rows("SELECT FTABLE, FCREATER, FCREATDATE FROM T_CAS_DUPLICATECHECKTABLE WHERE FTABLE = 'T_CAS_DUPLICATEHEAD'"));

        System.out.println("duplicate-push check of " + apply.getString("billno"));
        attempt("occupy PB-001 (900 of 1000)", () -> push(OperateEnum.OCCUPY, pb1));
        printTables();
        // PB-004 has no rows but names PA-001 on its head, so it matches the head setting while
        // PA-001 is already occupied under the entry setting; the tests expect building such a
        // bill to be refused.
        DynamicObject pb4 = payBill(3004, "PB-004");
        pb4.set("sourcebillid", 1001L);
        attempt("build PB-004 pushed from PA-001's head", () -> BuildBillInfoBase.getInstance().doBuildBillInfo(new DynamicObject[]{pb4}, PAYBILL, OperateEnum.OCCUPY));
        // Row 10012 had 400 with 300 occupied, so 200 more would bring it to 500 and the total to
        // 1100.
        DynamicObject pb2 = payBill(3002, "PB-002", new long[]{1001, 10012, 200});
        attempt("occupy PB-002 (200 more)", () -> push(OperateEnum.OCCUPY, pb2));
        printTables();
        // The tests expect a return to keep PB-001's detail rows with FISRETURN set to 1.
        attempt("return PB-001", () -> push(OperateEnum.RETURN, pb1));
        printTables();
        // Built outside push, so the check below runs with no transaction open; the tests expect
        // it to be refused.
        Collection<BillDataInfo> infos = BuildBillInfoBase.getInstance().doBuildBillInfo(new DynamicObject[]{pb2}, PAYBILL, OperateEnum.OCCUPY);
        attempt("occupy PB-002 outside a transaction", () -> DuplicatePushCheckService.getInstance().duplicatePushCheck(PAYBILL, infos, OperateEnum.OCCUPY));
        // The other thread takes the lock on PA-001 and ends without releasing it; locks belong to
        // the Thread that took them, so the lock stays held for the rest of the run.
        Thread other = new Thread(() -> MutexServiceHelper.batchRequest(Arrays.asList("1001"), PAYAPPLY, "dup_" + PAYAPPLY));
        other.start();
        other.join();
        attempt("occupy PB-002 while another check holds PA-001", () -> push(OperateEnum.OCCUPY, pb2));
    }

    private static void jobOfReceiptLookup() {
        System.out.println("e-receipt lookup");
        // PB-001 gets two receipts and PB-002 one, so the list lookup covers more than one receipt
        // per bill.
        RECEIPTS.link(PAYBILL, 3001L, 5001L);
        RECEIPTS.link(PAYBILL, 3001L, 5002L);
        RECEIPTS.link(PAYBILL, 3002L, 5003L);
        FormView main = new FormView("bos_portal", "main-page", null);
        ListView list = new ListView(PAYBILL, "list-page");
        list.setParent(main, main);
        // The list sits under a main view and has both bills selected, as the plug-in would see it
        // on a list page.
        list.addControl("billlistap", new BillList(new ListSelectedRowCollection(Arrays.asList(new ListSelectedRow(3001L), new ListSelectedRow(3002L)))));
        System.out.println("  list of PB-001, PB-002: " + lookUp(list, "queryreceipt"));
        // An operation key other than queryreceipt shows what the plug-in asks when the operation
        // is not its own.
        System.out.println("  list, operation save: " + lookUp(list, "save"));
        // This view has no parent, so the plug-in finds no main view to ask.
        FormView noMain = new FormView(PAYBILL, "bill-page", BusinessDataServiceHelper.loadFromCache(new Object[]{3001L}, PAYBILL).get(3001L));
        System.out.println("  bill PB-001 without a main view: " + lookUp(noMain, "queryreceipt"));
        // PB-003 is saved with no receipt link.
        FormView none = new FormView(PAYBILL, "bill-page-2", payBill(3003, "PB-003"));
        none.setParent(main, main);
        System.out.println("  bill PB-003 (no receipt): " + lookUp(none, "queryreceipt"));
    }

    /** Attaches a real plug-in to the view, fires the operation and returns what the views were asked, in order. */
    public static List<String> lookUp(FormView view, String operateKey) {
        FormView.ASKED.clear();
        ElecReceiptQueryPlugin plugin = new ElecReceiptQueryPlugin();
        plugin.setView(view);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey));
        return new ArrayList<>(FormView.ASKED);
    }

    private static void jobOfVoucherPrint() throws IOException {
        System.out.println("voucher print with e-receipt images");
        setUpVoucher();
        for (String line : print(6001L, "EleReceipt")) {
            System.out.println("  " + line);
        }
        // Voucher 6002 has no receipts, and "Other" is a data source name other than EleReceipt.
        System.out.println("  voucher without receipts: " + print(6002L, "EleReceipt"));
        System.out.println("  data source Other: " + print(6001L, "Other"));
    }

    /** Voucher 6001 linked to a PDF receipt (by file id), a PNG receipt (by path) and one without file; voucher 6002 to none. */
    public static void setUpVoucher() throws IOException {
        for (long id : new long[]{6001, 6002}) {
            DynamicObject voucher = bill("gl_voucher", id, "V-" + id);
            // The voucher's source type is a reference object whose number names the payment bill
            // type.
            DynamicObject sourceType = new DynamicObject(new DynamicObjectType("bos_entityobject"));
            sourceType.set("number", PAYBILL);
            voucher.set("sourcebilltype", sourceType);
            BusinessDataServiceHelper.save(voucher);
        }
        String pdfPath = store("/tmc/1/bei/receipt-7001.pdf", pdf());
        // Delete before insert keeps a single mapping row across runs; the mapped path is the
        // stored path with a leading "/", which is how receipt 7001 is reached through its file id
        // f7001.
        DB.execute(DBRoute.basedata, "DELETE FROM t_bas_filepathmapping WHERE ffileid = ?", new Object[]{"f7001"});
        DB.execute(DBRoute.basedata, "INSERT INTO t_bas_filepathmapping (fpath, ffileid) VALUES (?, ?)", new Object[]{"/" + pdfPath, "f7001"});
        receipt(7001, true, "f7001");
        // Receipt 7002 holds the stored path itself, also with a leading "/", while receipt 7003
        // has fileflag false and no file.
        receipt(7002, true, "/" + store("/tmc/1/bei/receipt-7002.png", png()));
        receipt(7003, false, null);
    }

    private static void receipt(long id, boolean fileflag, String uploadfilename) {
        DynamicObject receipt = bill("bei_elecreceipt", id, "R-" + id);
        receipt.set("fileflag", fileflag);
        receipt.set("uploadfilename", uploadfilename);
        BusinessDataServiceHelper.save(receipt);
        RECEIPTS.link("gl_voucher", 6001L, id);
    }

    /**
     * Returns the path the attachment file service gives back for the upload; callers add the
     * leading "/" themselves.
     */
    private static String store(String path, byte[] content) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(new File(path).getName(), path, new ByteArrayInputStream(content)));
    }

    /** A one-page receipt: a framed box with text, on a white page. */
    private static byte[] pdf() throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.addRect(100, 500, 400, 200);
                content.stroke();
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 18);
                content.newLineAtOffset(130, 600);
                content.showText("E-RECEIPT 7001  AMOUNT 600.00");
                content.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A 400 x 300 receipt image whose dark box spans columns 50..349 and rows 40..259. */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.BLACK);
        g.fillRect(50, 40, 300, 220);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Plays the print engine: asks a real plug-in for the rows of the data source and describes each row added. */
    public static List<String> print(long voucherId, String dsName) throws IOException {
        DataRowSet main = new DataRowSet();
        main.put("id", new Field(voucherId));
        List<DataRowSet> rows = new ArrayList<>();
        new RecPayToVoucherPrintNew().loadCustomData(new CustomDataLoadEvent(new CustomDataSource(dsName, main, Arrays.asList("receiptimage")), rows));
        List<String> out = new ArrayList<>();
        for (DataRowSet row : rows) {
            Field field = row.getField("receiptimage");
            String value = (String) field.getValue();
            // For an image field the value is read as a file path: ImageIO.read returns null when
            // no reader handles the file, and it throws if the path names no readable file.
            if (field instanceof kd.bos.print.core.data.field.ImageField) {
                BufferedImage image = ImageIO.read(new File(value));
                out.add("image " + value + (image == null ? " (no image)" : " (" + image.getWidth() + " x " + image.getHeight() + ")"));
            } else {
                out.add("text " + value);
            }
        }
        return out;
    }
}
