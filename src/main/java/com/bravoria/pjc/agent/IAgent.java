package com.bravoria.pjc.agent;

/**
 * An agent that does work for ProjectConsole, such as a report server's client.
 */
public interface IAgent {
}
