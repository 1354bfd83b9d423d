package org.egret.runtime.nest;

/**
 * The "app" module of a build with no channel SDK: it holds no action. An integrator registers its
 * own module with Nest.registerPlugin.
 */
public class NestAppImpl {
}
