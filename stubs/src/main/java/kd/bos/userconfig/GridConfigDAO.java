package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.GridConfigurationRow;

/**
 * Stand-in of the host's store of grid settings, kept in memory per form and entry.
 */
public class GridConfigDAO {

    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new ConcurrentHashMap<>();

    public void saveGridConfig(String formId, String entryKey, List<GridConfigurationRow> rows) {
        CONFIGS.put(formId + "." + entryKey, new ArrayList<>(rows));
    }

    public List<GridConfigurationRow> getGridConfig(String formId, String entryKey) {
        return CONFIGS.get(formId + "." + entryKey);
    }
}
