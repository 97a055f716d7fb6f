/*
 * Holds a layout's id, type, subtype and flag; no behaviour.
 */
package cn.xiaoneng.core;

public class LayoutOptions {
    public String id;
    public int type;
    public int subType;
    public int flag;
}
