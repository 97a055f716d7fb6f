package cn.xiaoneng.core;

/**
 * One field of the leave-message form: its title, whether it shows and whether it must be filled
 * (1 each).
 */
public class EvaluationItem {
    public String title;
    public int requiredFlag;
    public int visibleFlag;
}
