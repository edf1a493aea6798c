/*
 * Parses a multipart request once, on first use, and stores its file parts in MongoOSS under the
 * chosen folder with random names. The caller sets the trigger field, the folder and the allowed
 * suffixes, then calls upload(). Each stored file is recorded under its form field as a FileInfo
 * holding its original name, its size in KB and its address on the OSS host, and getFileList()
 * reads these back. getValue() reads the same parsed items, so it and upload() share one parse of
 * the request.
 */
package site.obvoro.common.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.IForm;

/** 多段（multipart）请求中的文件，按其来源栏位存入（MongoOSS）某一目录 */
public class FileUpload {
    private final IForm form;
    private List<FileItem> items;
    private String fieldName;
    private String folderName = "";
    private List<String> fileTypes = List.of();
    private final Map<String, List<FileInfo>> files = new HashMap<>();

    public FileUpload(IForm form) {
        this.form = form;
    }

    private List<FileItem> items() throws FileUploadException {
        // The parse is cached because the request body can be read only once, so later calls reuse
        // the first result; a request that is not multipart yields an empty list.
        if (items == null) {
            if (ServletFileUpload.isMultipartContent(form.getRequest())) {
                ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
                upload.setHeaderEncoding("UTF-8");
                items = upload.parseRequest(form.getRequest());
            } else {
                items = List.of();
            }
        }
        return items;
    }

    /** 提交上传的表单栏位：没有它时 upload() 不存储任何文件 */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** 表单（非文件）栏位的值，无则为 null */
    public String getValue(String field) throws FileUploadException {
        for (FileItem item : items()) {
            if (item.isFormField() && item.getFieldName().equals(field)) {
                return new String(item.get(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /** 允许的文件后缀，如 ".jpg" */
    public void setFileType(String... fileTypes) {
        this.fileTypes = Arrays.asList(fileTypes);
    }

    public void upload() throws FileUploadException, IOException {
        // When a trigger field is set but its value is empty or missing, nothing is stored; with
        // no trigger field set, every file part is processed.
        if (fieldName != null && Utils.isEmpty(getValue(fieldName))) {
            return;
        }
        for (FileItem item : items()) {
            // Plain form fields are skipped, and so are file inputs left empty (size 0).
            if (item.isFormField() || item.getSize() == 0) {
                continue;
            }
            String name = item.getName();
            // The suffix runs from the last dot and is lowercased, so "a.B.JPG" gives ".jpg"; a
            // name with no dot gives "", which passes only if "" was allowed.
            String suffix = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
            // The allowed list starts empty, so without setFileType every non-empty file is
            // refused; files already stored earlier in the loop stay stored when a later one is
            // refused.
            if (!fileTypes.contains(suffix)) {
                throw new FileUploadException("不支持的文件类型：" + name);
            }
            String ossFile = folderName + "/" + Utils.getStrRandom(16) + suffix;
            try (InputStream in = item.getInputStream()) {
                MongoOSS.upload(ossFile, in, item.getContentType());
            }
            files.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>())
                    .add(new FileInfo(name, (item.getSize() + 1023) / 1024, ObvoroOss.host() + "/" + ossFile));
            // 已存入：删除其临时文件
            item.delete();
        }
    }

    /** 由该栏位存入的文件，未上传时为 null */
    public List<FileInfo> getFileList(String field) {
        return files.get(field);
    }

    public static class FileInfo {
        private final String name;
        private final long size;
        private final String address;

        FileInfo(String name, long size, String address) {
            this.name = name;
            this.size = size;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        /** 单位为 KB */
        public long getSize() {
            return size;
        }

        public String getAddress() {
            return address;
        }
    }
}
