package Engine.Game.UI;

// A cell script: up to three trigger codes and a list of command/argument pairs
public final class CommandBlock
{
    /**
     * Three trigger codes; -1 marks an unused slot.
     */
    public byte [] commandCodes;
    /**
     * Flat pairs: [2k] is the command, [2k+1] its argument.
     */
    public short [] commandArgs;
}
