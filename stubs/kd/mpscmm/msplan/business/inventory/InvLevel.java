/*
 * Stand-in for the other application (supply chain planning, msplan): the inventory level
 * (water level) setting of a plan. The plan's inventory model returns one when the plan plans
 * by inventory levels, null otherwise; the calculation only tests for it.
 */
package kd.mpscmm.msplan.business.inventory;

public class InvLevel {
}
