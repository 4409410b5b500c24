/*
 * Reads the options of a combo field from cached entity metadata, either as a value-to-name map or
 * as a list of ComboItem objects built from that map.
 */
package kd.opmc.pbs.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;

/**
 * 实体元数据工具
 */
public class EntityMetaDataUtils {

    private EntityMetaDataUtils() {
    }

    /**
     * 实体下拉字段的选项
     */
    public static List<ComboItem> getEntityComboFieldItems(String entityName, String fieldName) {
        // Each ComboItem gets the option name as its caption and the option value as its value, in
        // the map's order.
        return getEntityComboItemsMap(entityName, fieldName).entrySet().stream()
                .map(item -> new ComboItem(new LocaleString(item.getValue()), item.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * 实体下拉字段的选项：值 -> 名称
     */
    public static Map<String, String> getEntityComboItemsMap(String entityName, String fieldName) {
        // Copying into a new LinkedHashMap gives every caller its own mutable map, iterated in the
        // source map's order.
        return new LinkedHashMap<>(EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName).getItems());
    }
}
