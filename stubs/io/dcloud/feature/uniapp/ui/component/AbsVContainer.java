package io.dcloud.feature.uniapp.ui.component;

/**
 * Stand-in for uni-app's runtime (not served): the parent container of a component on a page.
 */
public abstract class AbsVContainer {
}
