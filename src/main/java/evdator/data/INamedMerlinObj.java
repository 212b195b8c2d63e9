/*
 * Joins the hierarchy object contract with INamed and adds no members.
 */
package evdator.data;

public interface INamedMerlinObj extends IMerlinObj, INamed
{
}
