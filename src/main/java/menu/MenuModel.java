/* A menu that FeatureHost, as a MenuCallback, hears about. */
package menu;

public class MenuModel {
}
