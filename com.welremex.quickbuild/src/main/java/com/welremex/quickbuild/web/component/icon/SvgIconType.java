package com.welremex.quickbuild.web.component.icon;

import java.io.Serializable;

/**
 * An icon drawn from an SVG sprite. The sprite is an asset file holding one &lt;symbol&gt; per
 * icon.
 */
public interface SvgIconType extends Serializable {

	/**
	 * Context relative path of the sprite file, for instance <tt>/images/icons/grommet.svg</tt>.
	 */
	String getSprite();
	
	/**
	 * Id of the symbol inside the sprite.
	 */
	String getSymbol();
	
}
