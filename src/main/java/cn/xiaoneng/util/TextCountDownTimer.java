package cn.xiaoneng.util;

import java.io.Serializable;

/**
 * The countdown of a pending transfer, handed with transfer notices into Bundles.
 */
public class TextCountDownTimer implements Serializable
{
}
