// Stand-in for the image system: a bill's image number is kept as a "task_billimagemap" record in the store.
package kd.bos.servicehelper.image;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class ImageServiceHelper {

    /** Gives each bill its image number (the one it already has, or a new one) and returns them by bill id. */
    public static Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> infos) {
        Map<String, ImageInfo> result = new LinkedHashMap<>();
        for (ImageInfo info : infos) {
            List<DynamicObject> found = Store.find("task_billimagemap", new QFilter("billid", "=", info.getBillId()));
            DynamicObject map = found.isEmpty() ? new DynamicObject(Store.type("task_billimagemap")) : found.get(0);
            if (found.isEmpty()) {
                map.set("billid", info.getBillId());
                map.set("imagenumber", "IMG-" + info.getBillNo() + "-" + Store.newId());
            }
            map.set("billno", info.getBillNo());
            map.set("billtype", info.getBilltype());
            map.set("creator", info.getCreator());
            map.set("orgid", info.getOrgId());
            map.set("imagescan", info.getImageScan());
            Store.save(map);
            info.setImageNo(map.getString("imagenumber"));
            result.put(info.getBillId(), info);
        }
        return result;
    }

    public static void deleteImage(String imageNo, String userName, String reason) {
        for (DynamicObject map : Store.find("task_billimagemap", new QFilter("imagenumber", "=", imageNo))) {
            Store.delete("task_billimagemap", map.getPkValue());
        }
    }
}
