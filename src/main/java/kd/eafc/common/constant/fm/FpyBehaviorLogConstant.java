/*
 * Names the behavior-log entity and the code for the shelving behavior.
 */
package kd.eafc.common.constant.fm;

/**
 * 档案行为日志（fpy_behavior_log）
 */
public class FpyBehaviorLogConstant {
    public static final String DT = "fpy_behavior_log";

    public enum Behavior {
        /**
         * Only the shelving code "7" is defined here; no other behavior code has a constant.
         */
        VAR_7("7", "上架");

        private final String value;
        private final String name;

        Behavior(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
