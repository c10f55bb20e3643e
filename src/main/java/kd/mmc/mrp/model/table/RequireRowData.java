/*
 * A requirement row. Besides its columns it carries balancing state that is not a column: the
 * supply rows it occupies, whether it is balanced, the quantity still to be met and the BOM entry
 * row that produced it. For a row fetched from the requirement table this state belongs to the
 * table row, so every view of the row sees the same state; a detached copy (clone, a row built by
 * hand, a row read back from Java serialization) has a state of its own, which starts empty.
 */
package kd.mmc.mrp.model.table;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

public class RequireRowData extends RowData {

    private static final long serialVersionUID = -2718806021793375290L;

    private State state;

    public RequireRowData(MemoryGrid src, int rowIdx, Map<String, Integer> colIdx, Object[] data) {
        super(src, colIdx, data, rowIdx, ResType.REQUIRE);
    }

    private State state() {
        if (state == null) {
            state = isAttached() ? (State) datas.state(rowIdx, State::new) : new State();
        }
        return state;
    }

    /**
     * 已占用的供应行号（可直接修改）
     */
    public List<Integer> getOccupys() {
        return state().occupys;
    }

    public boolean isBalanced() {
        return state().balanced;
    }

    public void setBalanced(boolean balanced) {
        state().balanced = balanced;
    }

    /**
     * 剩余需求量，未平衡过时为null
     */
    public BigDecimal getNewQrequireQty() {
        return state().newQty;
    }

    public void setNewQrequireQty(BigDecimal qty) {
        state().newQty = qty;
    }

    public RowData getBomRow() {
        return state().bomRow;
    }

    public void setBomRow(RowData bomRow) {
        state().bomRow = bomRow;
    }

    @JSONField(serialize = false)
    public MemoryGrid getDatas() {
        return datas;
    }

    public void setDatas(MemoryGrid datas) {
        this.datas = datas;
    }

    /**
     * Drops the link to the table row, keeping the state the row has now; used once the
     * requirement table is cleared while this view lives on in a mapping.
     */
    public void clearRealSrcIdx() {
        state();
        datas = null;
    }

    @Override
    public RequireRowData clone() {
        RequireRowData copy = (RequireRowData) super.clone();
        copy.state = null;
        return copy;
    }

    private static final class State implements Serializable {
        private static final long serialVersionUID = 6123337457470018441L;
        private final List<Integer> occupys = new ArrayList<>(2);
        private boolean balanced;
        private BigDecimal newQty;
        private RowData bomRow;
    }
}
