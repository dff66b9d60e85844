// Stand-in for the host platform's attachment service: bos_attachment records (formid, interid = the bill id, attachkey, name).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.JsonData;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return Store.find("bos_attachment", new QFilter("formid", "=", formId), new QFilter("interid", "=", pkId),
                new QFilter("attachkey", "=", attachKey)).stream().map(JsonData::toJson).collect(Collectors.toList());
    }
}
