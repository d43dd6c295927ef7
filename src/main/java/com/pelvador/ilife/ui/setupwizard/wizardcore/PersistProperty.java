package com.pelvador.ilife.ui.setupwizard.wizardcore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step field whose value carries across steps: when a step is left, its marked fields are
 * stored in the wizard under their names, and a step that is entered gets the stored values of its
 * marked fields of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersistProperty {
}
