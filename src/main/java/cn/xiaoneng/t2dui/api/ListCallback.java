package cn.xiaoneng.t2dui.api;

import cn.xiaoneng.model.ConsultCategory;

import java.util.ArrayList;

/**
 * 列表回调接口
 *
 */
public interface ListCallback {
    /**
     * 请求列表信息的回调,返回列表内容
     *
     * @param type 列表类型
     */
    void onListLoaded(int type, ArrayList<ConsultCategory> categories);
}
