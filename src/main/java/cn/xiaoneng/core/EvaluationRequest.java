package cn.xiaoneng.core;

/**
 * A request sent into a chat session: msgType 53 an evaluation (score 1-5, problem state 10/20/30,
 * proposal), 56 a transfer notice, 515 a consultation summary.
 */
public class EvaluationRequest {
    public int msgType;
    public int transferType;
    public int status;
    public String srcId;
    public String content;
    public String settingId;
    public int evaluateScore;
    public int problemId;
    public String proposal;
}
