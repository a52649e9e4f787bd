/*
 * Builds the rows of the print template's "EleReceipt" custom data source from the electronic
 * receipts linked to a voucher. The voucher id from the main data row goes to the bei service,
 * which returns linked receipt ids. The receipts are loaded, and each stored file path is sorted
 * into a PDF list or an image list. A receipt with no file gets a text row instead. Each PDF is
 * downloaded to a temp file, rendered to PNG, cropped of white margins, uploaded to the image file
 * service, and added as an image row. Image receipts follow the same flow without rendering. Text
 * rows come first, then PDF images, then the other images.
 */
package kd.bos.ext.tmc.plugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 收(付)款单凭证打印模板动态数据源，将查询出来的电子回单切除白色部分，
 * 按照凭证关联的电子回单，生成电子回单的数据源。
 */
public class RecPayToVoucherPrintNew extends AbstractPrintPlugin {

    /**
     * Shared logger for every step; most failures below are only logged, and the affected receipt
     * is dropped or left out rather than stopping the print.
     */
    private final static Log logger = LogFactory.getLog(RecPayToVoucherPrintNew.class);
    /**
     * Entity loaded for receipt fields such as fileflag, uploadfilename and billno.
     */
    private final static String ENTITY_RECEIPT = "bei_elecreceipt";
    /**
     * Used both as the entity loaded for the voucher and as the first argument to the bei receipt
     * lookup.
     */
    private final static String VOUCHER = "gl_voucher";


    /**
     * @param evt 收(付)款单凭证模板数据对象
     * @title 读取电子回单数据源
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        // The cast requires the main row's id field to hold a Long; this key drives every later
        // query.
        Long voucherPk = (Long) mainDataRow.getField("id").getValue();
        // 电子回单动态自定义数据源
        if ("EleReceipt".equals(dataSource.getDsName())) {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(VOUCHER,
                    "id, sourcebilltype, sourcebill", new QFilter[]{new QFilter("id", "=", voucherPk)});
            DynamicObject voucherSourceType = voucher.getDynamicObject("sourcebilltype");
            // A voucher without a source bill type gives a null number, which the check below
            // treats as empty, so no rows are added.
            String voucherSource = voucherSourceType == null ? null : voucherSourceType.getString("number");
            if (StringUtils.isEmpty(voucherSource)) {
                logger.error("凭证" + voucherPk + "源单类型为空。");
                return;
            }
            //获取已传入的动态电子回单数据源
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            //获取打印模板中现在动态自定义数据源中字段集合
            List<String> queryField = dataSource.getQueryField();
            // With no fields in the dynamic source there is no column to write into, so the row
            // list is left unchanged.
            if (queryField.isEmpty()) {
                return;
            }
            // 现在设计模板电子回单字段都在动态数据源的0号位
            String pngField = queryField.get(0);
            // 根据凭证请求电子回单服务，获取关联的电子回单ID
            Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("tmc",
                    "bei", "viewreceipt", "getReceiptIdByIds", new Object[]{VOUCHER, new HashSet<>(Collections.singletonList(voucherPk))});
            // Loaded once because both early exits below log the same message.
            String errMessage = ResManager.loadKDString("当前凭证关联的单据没有对应电子回单。", "RecPayToVoucherPrintNew_0", "bos-ext-tmc", new Object[0]);
            // The service result is keyed by voucher id, so a missing key means no receipt is
            // linked to this voucher.
            if (receiptMap == null || !receiptMap.containsKey(voucherPk)) {
                logger.warn(errMessage);
                return;
            }
            // These ids feed the "in" filter, so a single load fetches all linked receipts.
            Set<Long> receiptIds = receiptMap.get(voucherPk);
            DynamicObject[] receipts = BusinessDataServiceHelper.load(ENTITY_RECEIPT,
                    "id, billno, biztype , matchdetailentry.e_bankcheckflag, receiptno, uploadfilename, fileflag",
                    new QFilter[]{new QFilter("id", "in", receiptIds)});
            // Covers ids that no longer match any stored receipt.
            if (receipts == null || receipts.length == 0) {
                logger.warn(errMessage);
                return;
            }
            // 电子回单文件存储的相对路径
            List<String> realUpLoadUrlList = new ArrayList<>(receipts.length);
            // 电子回单图片类型相对路径
            List<String> imageUrlList = new ArrayList<>(receipts.length);
            for (DynamicObject receipt : receipts) {
                // Besides its return value, getReceiptUrl appends each receipt's path to one of
                // the two lists; it returns a row only for a receipt without a file.
                DataRowSet row = getReceiptUrl(receipt, realUpLoadUrlList, imageUrlList, queryField);
                if (row != null) {
                    customDataRows.add(row);
                }
            }
            // PDF results are listed first and image results are appended after them, which fixes
            // the order of the image rows.
            ArrayList<String> currentPathList = fillCurrentPathList(realUpLoadUrlList);
            currentPathList.addAll(fillImagePathList(imageUrlList));
            for (String currentPath : currentPathList) {
                // Each image row sets only the first query field, the same column the text rows
                // use.
                DataRowSet row = new DataRowSet();
                row.put(pngField, new ImageField(currentPath));
                customDataRows.add(row);
            }

        }
    }

    /**
     * 对pdf类型电子回单，文件切割后存放到指定制品目录下
     *
     * @param realUpLoadUrlList 电子回单pdf文件相对路径集合
     */
    private ArrayList<String> fillCurrentPathList(List<String> realUpLoadUrlList) {
        // 电子回单图片类型相对路径
        ArrayList<String> list = new ArrayList<>();
        // For each path: download, render, crop, upload, then clean up. A failed upload is
        // skipped, so the returned list can be shorter than the input.
        for (String realUploadUrl : realUpLoadUrlList) {
            realUploadUrl = realUploadUrl.trim();
            // Each receipt gets its own temp names in the working directory, so prints running at
            // the same time never share a temp file.
            String pdfName = "receipt";
            String pdfSuffixName = pdfName + ".pdf";
            String pngSuffixName = pdfName + ".png";
            // 存放临时转换文件路径
            String tempName = UUID.randomUUID() + "-";
            // For example, a random id u gives "./u-receipt.pdf" and "./u-receipt.png" in the
            // process's working directory.
            String pdfTempRoute = "./".concat(tempName + pdfSuffixName);
            String pngTempRoute = "./".concat(tempName + pngSuffixName);
            // The stream stays open through conversion and upload and is closed together with the
            // temp file cleanup right after the upload, whether it worked or not.
            OutputStream out = downloadFile(pdfTempRoute, realUploadUrl);
            File pdfFile = new File(pdfTempRoute);
            // PDF转PNG
            pdfToPng(pdfFile, pngTempRoute);
            // 将白色部分去掉
            receiptImageProcess(pngTempRoute, pngTempRoute);
            // Every upload uses the fixed name receipt.png; the millisecond directory in the route
            // and the create-new flag set in uploadPngToServer keep separate uploads apart.
            String pngStoreRoute = generateTplPath(pngSuffixName);
            String imagePath = uploadPngToServer(pngSuffixName, pngStoreRoute, pngTempRoute);
            // Cleanup runs before the blank check, so temp files are removed whether or not the
            // upload worked.
            try {
                out.close();
                Files.deleteIfExists(Paths.get(pngTempRoute));
                Files.deleteIfExists(Paths.get(pdfTempRoute));
            } catch (IOException e) {
                logger.error("RecPayToVoucherPrintNew: 删除转换生成的临时文件失败，相对路径 {}", pdfTempRoute);
            }
            // uploadPngToServer returns "" when the temp PNG cannot be opened, for example after a
            // failed download or render.
            if (StringUtils.isBlank(imagePath)) {
                logger.info("RecPayToVoucherPrintNew: 上传电子回单图片到文件服务器失败，上传路径 {}", pngStoreRoute);
                continue;
            }
            // Turns the stored path, prefixed with "/", into the path the ImageField is given.
            String currentPath = FileServiceExtFactory.getImageFileServiceExt()
                    .getRealPath("/" + imagePath);
            logger.info("RecPayToVoucherPrintNew png图片的存储相对路径 {}", currentPath);
            list.add(currentPath);
        }
        return list;
    }

    /**
     * 对图片类型电子回单，文件切割后存放到指定制品目录下
     *
     * @param realImageUrlList 电子回单图片文件相对路径集合
     */
    private List<String> fillImagePathList(List<String> realImageUrlList) {
        // 电子回单图片类型相对路径
        ArrayList<String> list = new ArrayList<>();
        // Same flow as for PDFs without rendering. The download is written under a .png temp name
        // whatever its actual format, and ImageIO reads it by content.
        for (String realImageUrl : realImageUrlList) {
            realImageUrl = realImageUrl.trim();
            String pngSuffixName = "receipt.png";
            String pngTempRoute = "./".concat(UUID.randomUUID() + "-" + pngSuffixName);
            OutputStream out = downloadFile(pngTempRoute, realImageUrl);
            // 将白色部分去掉
            receiptImageProcess(pngTempRoute, pngTempRoute);
            String pngStoreRoute = generateTplPath(pngSuffixName);
            String imagePath = uploadPngToServer(pngSuffixName, pngStoreRoute, pngTempRoute);
            try {
                out.close();
                Files.deleteIfExists(Paths.get(pngTempRoute));
            } catch (IOException e) {
                logger.error("RecPayToVoucherPrintNew: 删除转换生成的临时文件失败，相对路径 {}", pngTempRoute);
            }
            if (StringUtils.isBlank(imagePath)) {
                logger.info("RecPayToVoucherPrintNew: 上传电子回单图片到文件服务器失败，上传路径 {}", pngStoreRoute);
                continue;
            }
            String currentPath = FileServiceExtFactory.getImageFileServiceExt()
                    .getRealPath("/" + imagePath);
            logger.info("RecPayToVoucherPrintNew png图片的存储相对路径 {}", currentPath);
            list.add(currentPath);
        }
        return list;
    }

    /**
     * 将电子回单pdf文件转换为png图片
     *
     * @param file        下载的电子回单文件
     * @param newImageUrl 转换的png文件路径
     */
    private void pdfToPng(File file, String newImageUrl) {
        File imageFile = new File(newImageUrl);
        // A missing temp PDF leaves no PNG behind. The crop then logs a read failure, and the
        // upload fails on the missing file, so the receipt is skipped.
        if (file.exists()) {
            try (PDDocument doc = PDDocument.load(file)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                int pageCount = doc.getNumberOfPages();
                for (int i = 0; i < pageCount; i++) {
                    // 每页都写入同一文件，多页时后一页覆盖前一页
                    BufferedImage image = renderer.renderImage(i, 2.5f);
                    ImageIO.write(image, "png", imageFile);
                }
            } catch (IOException e) {
                logger.error("RecPayToVoucherPrintNew.pdfToPng 电子回单pdf转png转换异常 {}", e.getMessage());
            }
        } else {
            logger.error("RecPayToVoucherPrintNew.pdfToPng 下载的电子回单文件为空 {}", file.getName());
        }
    }

    /**
     * 生成模板保存路径
     *
     * @param fileName 文件名
     */
    public String generateTplPath(String fileName) {
        // For example, with attachment directory A/ and time 1234, the route is
        // "A/1234/receipt.png".
        return generateAttPath() + System.currentTimeMillis() + '/' + fileName;
    }

    /**
     * 生成电子回单附件存储目录路径
     */
    private String generateAttPath() {
        // The root is normalised to a leading slash and no trailing slash: "data/" becomes
        // "/data", and the default "/" becomes "", so the attachment name is used unprefixed.
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String pageId = "elecreceipt";
        RequestContext rc = RequestContext.get();
        // The tenant code and account id come from the current request context; the result always
        // ends with "/", which generateTplPath relies on.
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), pageId, "receipt") + "/";
    }

    /**
     * 获取电子回单文件存储的相对路径
     *
     * @param receipt 收（付）款单凭证中关联的电子回单
     */
    private String getRealUploadUrl(DynamicObject receipt) {
        String uploadFilName = receipt.getString("uploadfilename");
        // Only a bare value with no dot and no slash is treated as a file id and looked up.
        // "abc123" is looked up, while "x/y.pdf" is returned as it stands.
        if (StringUtils.isNotEmpty(uploadFilName) && !uploadFilName.contains(".") && !uploadFilName.contains("/")) {
            try {
                //查询该文件的文件存储相对路径
                DataSet rows = DB.queryDataSet("ViewReceiptService", DBRoute.basedata,
                        "select fpath from t_bas_filepathmapping t1 where ffileid = ?", new Object[]{uploadFilName});
                // Only the first mapping row is used. With no row, or if the query throws, the
                // file id itself is returned.
                if (rows.hasNext()) {
                    Row row = rows.next();
                    uploadFilName = row.getString(0);
                }
                rows.close();
            } catch (Exception e) {
                logger.error("RecPayToVoucherPrintNew.getRealUploadUrl: 查询电子回单的相对路径出错，电子回单编号 {}", receipt.getString("billno"));
            }
        }
        return uploadFilName;
    }

    /**
     * 将png电子回单文件上传至文件服务器
     *
     * @param newImageName          新图片名称
     * @param newImageTransferRoute 新图片本地临时路径
     * @param pngStoreRoute         新图片存储路径
     */
    private String uploadPngToServer(String newImageName, String pngStoreRoute, String newImageTransferRoute) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        String imagePath = "";
        try {
            // Argument order is display name, then store route, then a stream over the local temp
            // file.
            FileItem file = new FileItem(newImageName, pngStoreRoute, new FileInputStream(newImageTransferRoute));
            file.setCreateNewFileWhenExists(true);
            // The returned value is the path the service stored the file under; it stays "" when
            // the temp file is missing.
            imagePath = imageFileService.upload(file);
        } catch (FileNotFoundException e) {
            logger.error("RecPayToVoucherPrintNew.uploadPngToServer: 电子回单png上传至文件服务器失败 {}", e.getMessage());
        }
        return imagePath;
    }

    /**
     * 电子回单文件下载
     *
     * @param desPlace      临时文件下载路径
     * @param realUploadUrl 仓库相对路径
     */
    private OutputStream downloadFile(String desPlace, String realUploadUrl) {
        OutputStream out = null;
        try {
            //从服务器文件仓库下载文件
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // Passed through to the file service's download call.
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
            try {
                out = new FileOutputStream(desPlace);
            } catch (FileNotFoundException e) {
                logger.error("RecPayToVoucherPrintNew.downloadFile: 根据目标路径创建文件输出流出错 {}", e.getMessage());
            }
            // 文件服务器下载文件
            fs.download(realUploadUrl, out, userAgent);
        } catch (Exception e) {
            logger.error("RecPayToVoucherPrintNew.downloadFile: 执行download下载操作出错 {}", e.getMessage());
        }
        // The empty stream lets callers close unconditionally; the missing temp file is handled
        // downstream by pdfToPng and the upload.
        if (out == null) {
            logger.error("从容器下载的电子回单原件为空 " + realUploadUrl);
            return new ByteArrayOutputStream();
        }
        return out;
    }

    /**
     * 获取电子回单查询结果的文件服务器相对路径
     *
     * @param receipt           查询的单个电子回单
     * @param pdfUrlList        存放电子回单PDF类型的文件存放到文件服务器的相对路径
     * @param imageUrlList      存放电子回单图片类型的文件存放到文件服务器的相对路径
     * @param queryField        当前动态数据源字段集合
     * @return 电子回单无文件时返回提示信息数据行，否则返回null
     */
    private DataRowSet getReceiptUrl(DynamicObject receipt, List<String> pdfUrlList, List<String> imageUrlList, List<String> queryField) {
        // When fileflag is false, no path is looked up and the receipt contributes a message row
        // instead of an image.
        if (receipt.getBoolean("fileflag")) {
            // 对于电子回单的文件原件，有PDF和image两种类型
            String realUploadUrl = getRealUploadUrl(receipt);
            // Only a path ending in "pdf" or "PDF" counts as a PDF; ".Pdf" or any other ending
            // goes to the image list.
            if (!realUploadUrl.endsWith("pdf") && !realUploadUrl.endsWith("PDF")) {
                imageUrlList.add(realUploadUrl);
                logger.info("获取电子回单【{}】成功，图片文件类型路径 {}", receipt.getPkValue(), realUploadUrl);
            } else {
                pdfUrlList.add(realUploadUrl);
                logger.info("获取电子回单【{}】成功，PDF文件类型路径 {}", receipt.getPkValue(), realUploadUrl);
            }
        } else {
            DataRowSet row = new DataRowSet();
            String errMessage = ResManager.loadKDString("该电子回单【%s】无文件类型路径。",
                    "RecPayToVoucherPrintNew_2", "bos-ext-tmc", new Object[]{receipt.getPkValue().toString()});
            // The message goes in the same first field the image rows use, so it prints in the
            // image's place.
            row.put(queryField.get(0), new TextField(errMessage));
            return row;
        }
        return null;
    }

    /**
     *  电子回单原件为图片类型，切除白色边框
     *
     * @param source      电子回单图片类型原件
     * @param target       切割后的电子回单图片类型原件
     */
    public static void receiptImageProcess(String source, String target) {
        // Binarises the image, finds the bounding box of dark pixels, and crops the original
        // colour image to that box.
        try {
            //读入图片
            BufferedImage image = ImageIO.read(new File(source));
            // An empty or unknown file gives no image; it fails like an unreadable one.
            if (image == null) {
                throw new IOException("no image in " + source);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            logger.info("开始电子回单图片去白边处理，图片尺寸 {} * {}", width, height);
            //二值化图片
            BufferedImage binaryImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            //二值化
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // getRGB returns packed ARGB. For 0xFFC8D2E6 the shifts give r=200, g=210 and
                    // b=230.
                    int rgb = image.getRGB(x, y);
                    int r = (rgb >> 16) & 0xFF;
                    int g = (rgb >> 8) & 0xFF;
                    int b = rgb & 0xFF;
                    int newPixel = colorToRGB(r, g, b);
                    binaryImage.setRGB(x, y, newPixel);
                }
            }
            // If no dark pixel exists, these defaults stay and the crop covers the whole image.
            int startX = 0;
            int startY = 0;
            int endX = width;
            int endY = height;
            boolean breakFlag = false;
            //单独查找边框所用变量
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = binaryImage.getRGB(x, y);
                    // Binarised pixels read back as 0xFF000000 (black) or 0xFFFFFFFF (white), so a
                    // zero low byte marks a dark pixel.
                    if ((pixel & 0xFF) == 0) {
                        startY = y;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
            }
            // The left edge is the first column, scanning rightward, with a dark pixel.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int pixel = binaryImage.getRGB(x, y);
                    if ((pixel & 0xFF) == 0) {
                        startX = x;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
            }
            // The right edge comes from scanning columns from the right, and the bottom edge from
            // scanning rows from the bottom. Both keep inclusive indices of the last dark pixel.
            for (int x = width - 1; x > 0; x--) {
                for (int y = height - 1; y > 0; y--) {
                    int pixel = binaryImage.getRGB(x, y);
                    if ((pixel & 0xFF) == 0) {
                        endX = x;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
            }
            for (int y = height - 1; y > 0; y--) {
                for (int x = width - 1; x > 0; x--) {
                    int pixel = binaryImage.getRGB(x, y);
                    if ((pixel & 0xFF) == 0) {
                        endY = y;
                        breakFlag = true;
                        break;
                    }
                }
                if (breakFlag) {
                    break;
                }
            }
            // 防止边框刚好接触边框情况，只割除白边部分
            if (startX > 0) {
                startX = startX - 1;
            }
            if (startY > 0) {
                startY = startY - 1;
            }
            if (endX < width) {
                endX = endX + 1;
            }
            if (endY < height) {
                endY = endY + 1;
            }
            // 保存原图切割后的图片到制品目录下
            ImageIO.write(image.getSubimage(startX, startY, endX - startX, endY - startY), "png", new File(target));
            logger.info("电子回单图片去白边处理成功，裁剪后图片尺寸 {} * {}", endX - startX, endY - startY);
        } catch (IOException e) {
            logger.error("电子回单图片二值化异常 {}", e.getMessage());
        }
    }
    /**
     * Threshold 0xE1 = 225. Any channel above 225 makes the pixel white, so (200, 210, 230) counts
     * as background. Only pixels with all three channels at or below 225 become black.
     */
    private static int colorToRGB(int red, int green, int blue) {
        int thr = 0xE1;
        if (red > thr || green > thr || blue > thr) {
            return 0xFFFFFFFF;
        }
        return 0xFF000000;
    }
}
