package com.talvitec.gui;

import com.talvitec.engine.Engine;

/**
 * A task that uses the engine through its blocking calls. SystemInspector.submit runs it on a
 * thread of its own, since it may neither block the Swing thread nor the engine's worker, which
 * runs the requests it waits for.
 */
public abstract class EngineTask {

    public abstract void run(Engine engine);
}
