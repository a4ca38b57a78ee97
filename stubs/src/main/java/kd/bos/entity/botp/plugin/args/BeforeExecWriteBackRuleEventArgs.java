// Stand-in for the host platform (kd.bos): the arguments of the write-back event of that name.
package kd.bos.entity.botp.plugin.args;

public class BeforeExecWriteBackRuleEventArgs {
}
