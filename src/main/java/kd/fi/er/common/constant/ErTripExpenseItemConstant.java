/*
 * Defines trip expense item attribute codes and groups them into lists used to pick subsidy,
 * vehicle or other items.
 */
package kd.fi.er.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 差旅费用项目常量
 */
public class ErTripExpenseItemConstant {

    /** 差旅费用项目属性（费用项目的 attribute） */
    public enum Attribute {
        Subsidy("1"), Airplane("2"), Other("3"), Train("4"), Accommodation("5"), Ship("7");

        private final String value;

        Attribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static List<String> getOtherLst() {
            return Arrays.asList(Other.value);
        }

        public static List<String> getSubsidyLst() {
            return Arrays.asList(Subsidy.value);
        }

        public static List<String> getVehicleLst() {
            // Returns the codes of the three vehicle kinds, ["2", "4", "7"], as a fixed-size list
            // built on each call.
            return Arrays.asList(Airplane.value, Train.value, Ship.value);
        }
    }
}
