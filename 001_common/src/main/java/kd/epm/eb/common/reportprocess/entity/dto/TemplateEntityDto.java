/*
 * An immutable allocation whose equality covers template, entity and range together, so it can
 * serve as a set or map key. For example (1, 2, 30) equals another (1, 2, 30) but not (1, 2, 50);
 * a null range compares equal only to another null range.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Objects;

/**
 * A template allocated to an entity member with a range.
 */
public class TemplateEntityDto {

    private final Long templateId;
    private final Long entityId;
    private final Integer entityRange;

    public TemplateEntityDto(Long templateId, Long entityId, Integer entityRange) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityRange = entityRange;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses, and it returns false for null.
        if (!(o instanceof TemplateEntityDto)) {
            return false;
        }
        TemplateEntityDto other = (TemplateEntityDto) o;
        return Objects.equals(templateId, other.templateId) && Objects.equals(entityId, other.entityId)
            && Objects.equals(entityRange, other.entityRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, entityId, entityRange);
    }
}
