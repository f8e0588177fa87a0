/*
 * Adapts the static BdWrapperMembers.resolve lookup to the FeedCardSweeper.SpecResolver interface,
 * passing the context through unchanged.
 */
package io.github.zallador.tiebaquiet.feature;

import io.github.zallador.tiebaquiet.HookContext;

/** {@link FeedCardSweeper.SpecResolver} 实现：转交 {@link BdWrapperMembers#resolve}。 */
public final class BdWrapperSpecResolver implements FeedCardSweeper.SpecResolver {

    @Override
    public BdWrapperMembers.WrapperSpec resolve(HookContext env) {
        return BdWrapperMembers.resolve(env);
    }
}
