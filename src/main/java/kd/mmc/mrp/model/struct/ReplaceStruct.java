/*
 * One replacement plan of a BOM (or of a group of requirement rows): the plan id and the BOM it
 * belongs to, its strategy and method, the main material and the replacement materials, and the
 * set of all materials in the group. It is built material by material with addMaterial; during
 * BOM explosion a copy (clone) per parent requirement collects the requirement rows created for
 * its materials, and is then stored, Java-serialized, on the main requirement row.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ReplaceStruct implements Serializable, Cloneable {

    private static final long serialVersionUID = -1879651402737052613L;

    private final Object bomId;

    private final Long id;

    private final String replaceStra;

    private String replaceMethod;

    private final boolean benchMarkReplace;

    private ReplaceMaterialStruct mainReplaceM;

    private List<ReplaceMaterialStruct> replaceMs = new ArrayList<>(2);

    private Set<String> groupMaterials = new LinkedHashSet<>(4);

    private boolean combination;

    private boolean virReplace;

    public ReplaceStruct(Object bomId, Long id, String replaceStra, String replaceMethod, boolean benchMarkReplace) {
        this.bomId = bomId;
        this.id = id;
        this.replaceStra = replaceStra;
        this.replaceMethod = replaceMethod;
        this.benchMarkReplace = benchMarkReplace;
    }

    /**
     * Adds a material of the plan: the main material, or a replacement; a material with the
     * priority of one already added joins that struct as a combination member.
     */
    public void addMaterial(ReplaceMaterialStruct struct, boolean isMain) {
        groupMaterials.add(struct.getMaterial());
        if (replaceMethod == null) {
            replaceMethod = struct.getReplaceMethod();
        }
        ReplaceMaterialStruct same = samePriority(struct);
        if (same != null) {
            if (!same.getMaterial().equals(struct.getMaterial())) {
                same.getMemberMaterials().add(struct.getMaterial());
                combination = true;
            }
        } else if (isMain && mainReplaceM == null) {
            mainReplaceM = struct;
        } else {
            replaceMs.add(struct);
        }
    }

    private ReplaceMaterialStruct samePriority(ReplaceMaterialStruct struct) {
        if (mainReplaceM != null && Objects.equals(mainReplaceM.getPriority(), struct.getPriority())) {
            return mainReplaceM;
        }
        for (ReplaceMaterialStruct m : replaceMs) {
            if (Objects.equals(m.getPriority(), struct.getPriority())) {
                return m;
            }
        }
        return null;
    }

    public Object getBOMId() {
        return bomId;
    }

    public Long getId() {
        return id;
    }

    public String getReplaceStra() {
        return replaceStra;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public boolean isBenchMarkReplace() {
        return benchMarkReplace;
    }

    public ReplaceMaterialStruct getMainReplaceM() {
        return mainReplaceM;
    }

    public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
        this.mainReplaceM = mainReplaceM;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
        this.replaceMs = replaceMs;
    }

    public Set<String> getGroupMaterials() {
        return groupMaterials;
    }

    public boolean isCombination() {
        return combination;
    }

    public void setCombination(boolean combination) {
        this.combination = combination;
    }

    public boolean isVirReplace() {
        return virReplace;
    }

    public void setVirReplace(boolean virReplace) {
        this.virReplace = virReplace;
    }

    /**
     * Copy with copies of the material structs, so rows put into it leave this plan untouched.
     */
    @Override
    public ReplaceStruct clone() {
        try {
            ReplaceStruct copy = (ReplaceStruct) super.clone();
            copy.mainReplaceM = mainReplaceM == null ? null : mainReplaceM.clone();
            copy.replaceMs = new ArrayList<>(replaceMs.size());
            for (ReplaceMaterialStruct m : replaceMs) {
                copy.replaceMs.add(m.clone());
            }
            copy.groupMaterials = new LinkedHashSet<>(groupMaterials);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
