package cn.xiaoneng.util;

import java.io.Serializable;

/**
 * What a transfer of a visitor between agents carries: who hands over (srcId), the visitor
 * (transferUserId), the chat session, the kind and reason of the transfer.
 */
public class ConfigData implements Serializable
{

	public int transferType;
	public String srcId;
	public String chatSessionId;
	public String transferUserId;
	public String reason;
	public String param;
	public int score = -1;
	public int mode;
}
