/*
 * Use-case project rooted at the realworld webjar resource path, with empty before- and after-init
 * hooks.
 */
package fr.belmerix.gind.r.ioga.usecase.world;

import fr.belmerix.gind.usecases.RIOAbstractProject;

public class RealWorld extends RIOAbstractProject {

    public RealWorld() throws Exception {
        super("META-INF/resources/webjars/gind/usecases/realworld");
    }

    @Override
    public void beforeInit() throws Exception {
    }

    @Override
    public void afterInit() throws Exception {
    }

}
