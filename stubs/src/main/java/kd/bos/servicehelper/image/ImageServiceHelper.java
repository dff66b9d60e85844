// Stand-in for the image system's service: image numbers of bills, kept in the store as "task_billimagemap" records.
package kd.bos.servicehelper.image;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ImageServiceHelper {

    public static void deleteImage(String imageNo, String userName, String reason) {
        DeleteServiceHelper.delete("task_billimagemap", new QFilter[]{new QFilter("imagenumber", "=", imageNo)});
    }
}
