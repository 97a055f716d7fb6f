/*
 * Declares no methods, so implementing it requires nothing.
 */
package cn.xiaoneng.core.listener;

public interface FileListener {
}
