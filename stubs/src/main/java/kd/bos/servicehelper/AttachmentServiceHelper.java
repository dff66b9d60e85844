// Stand-in for the host platform's attachment service: bos_attachment records (formid, interid = the bill id, attachkey, name).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import fileserver.FileServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static String generateUid() {
        return "rc-upload-" + Store.newId();
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return Store.find("bos_attachment", new QFilter("formid", "=", formId), new QFilter("interid", "=", pkId),
                new QFilter("attachkey", "=", attachKey)).stream().map(JsonData::toJson).collect(Collectors.toList());
    }

    /** Moves a temporary file into the file service under the app, form and bill, and returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        return FileServer.put("/" + appId + "/" + formId + "/" + pkId + "/" + fileName, fileName, FileServer.get(tempUrl));
    }

    /** Attaches the files (maps of the attachment's fields) to the bill's attachment panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> data : attachments) {
            DynamicObject attachment = new DynamicObject(Store.type("bos_attachment"));
            data.forEach(attachment::set);
            attachment.set("formid", formId);
            attachment.set("interid", pkId);
            attachment.set("attachkey", attachKey);
            Store.save(attachment);
        }
    }
}
