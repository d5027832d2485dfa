/*
 * Reads an entity operation's metadata from the platform metadata cache to get its display name.
 */
package kd.tmc.fcs.mservice.scheduletask.dao;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * 表单设计元数据查询
 */
public class FormDesignDao {

    /**
     * 取单据操作的名称，单据未定义该操作时返回操作编码
     */
    public static String getOperationName(String entityNumber, String operationKey) {
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        // String.valueOf turns a missing name entry into the text "null".
        return operate == null ? operationKey : String.valueOf(operate.get("name"));
    }
}
