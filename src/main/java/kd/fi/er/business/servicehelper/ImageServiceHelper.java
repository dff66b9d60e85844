/*
 * Deletes an image by its number and user through the platform image service, passing null as the
 * third argument.
 */
package kd.fi.er.business.servicehelper;

/** 影像服务。 */
public class ImageServiceHelper {

    public static void deleteImage(String imageNo, String userName) {
        kd.bos.servicehelper.image.ImageServiceHelper.deleteImage(imageNo, userName, null);
    }
}
