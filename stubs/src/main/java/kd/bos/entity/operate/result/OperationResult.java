package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's operation result.
 */
public class OperationResult {

    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos;
    private int billCount;

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public int getBillCount() {
        return billCount;
    }
}
