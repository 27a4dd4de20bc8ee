// Stand-in of the kd.bos platform: languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
