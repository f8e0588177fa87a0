package io.github.zallador.tiebaquiet;

/** 标记接口。 */
public interface HookMarker {
}
