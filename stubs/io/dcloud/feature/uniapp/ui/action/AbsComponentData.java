package io.dcloud.feature.uniapp.ui.action;

/**
 * Stand-in for uni-app's runtime (not served): the attributes and styles a page gives a component.
 */
public abstract class AbsComponentData {
}
