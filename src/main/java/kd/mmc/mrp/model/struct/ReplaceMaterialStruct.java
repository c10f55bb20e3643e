/*
 * One material of a replacement plan: the material (with its auxiliary property), its priority,
 * replace ratio, method and group class, and the requirement row created for it during BOM
 * explosion. Materials of a combination group (same priority) share one struct: the first one is
 * the struct's material, the rows of the others go to getRepMaterials(), keyed by replace key.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.mmc.mrp.model.table.RequireRowData;

public class ReplaceMaterialStruct implements Serializable, Cloneable {

    private static final long serialVersionUID = 5205672520463371412L;

    private String material;

    private long materialAuxproperty;

    private Integer priority;

    private BigDecimal replaceRatio;

    private String replaceMethod;

    private String groupRepClass;

    private boolean ratioSplit;

    private boolean markMainMaterial;

    private RequireRowData requireRowData;

    private HashMap<String, RequireRowData> repMaterials = new HashMap<>(2);

    /** 组合替代中的其他物料 */
    private Set<String> memberMaterials = new LinkedHashSet<>(2);

    public ReplaceMaterialStruct(String material, long materialAuxproperty, Integer priority, BigDecimal replaceRatio,
            String replaceMethod, String groupRepClass, boolean ratioSplit, boolean markMainMaterial) {
        this.material = material;
        this.materialAuxproperty = materialAuxproperty;
        this.priority = priority;
        this.replaceRatio = replaceRatio;
        this.replaceMethod = replaceMethod;
        this.groupRepClass = groupRepClass;
        this.ratioSplit = ratioSplit;
        this.markMainMaterial = markMainMaterial;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public long getMaterialAuxproperty() {
        return materialAuxproperty;
    }

    public void setMaterialAuxproperty(long materialAuxproperty) {
        this.materialAuxproperty = materialAuxproperty;
    }

    public Integer getPriority() {
        return priority;
    }

    public BigDecimal getReplaceRatio() {
        return replaceRatio;
    }

    public void setReplaceRatio(BigDecimal replaceRatio) {
        this.replaceRatio = replaceRatio;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public String getGroupRepClass() {
        return groupRepClass;
    }

    public boolean isRatioSplit() {
        return ratioSplit;
    }

    public boolean isMarkMainMaterial() {
        return markMainMaterial;
    }

    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }

    public HashMap<String, RequireRowData> getRepMaterials() {
        return repMaterials;
    }

    /**
     * The other materials of the combination group this struct stands for.
     */
    public Set<String> getMemberMaterials() {
        return memberMaterials;
    }

    @Override
    public ReplaceMaterialStruct clone() {
        try {
            ReplaceMaterialStruct copy = (ReplaceMaterialStruct) super.clone();
            copy.repMaterials = new HashMap<>(repMaterials);
            copy.memberMaterials = new LinkedHashSet<>(memberMaterials);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
