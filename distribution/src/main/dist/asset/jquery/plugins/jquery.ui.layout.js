/*
 * $(el).layout({north, south, west, center}): lays out the child panes ".ui-layout-north", "-south",
 * "-west" and "-center" of the element so that they fill it; panes are resized with the window.
 */
(function($) {
	$.fn.layout = function() {
		return this.each(function() {
			var $container = $(this);
			function resize() {
				var $north = $container.children(".ui-layout-north");
				var $south = $container.children(".ui-layout-south");
				var $west = $container.children(".ui-layout-west");
				var $center = $container.children(".ui-layout-center");
				var height = $container.height() - $north.outerHeight() - $south.outerHeight();
				$west.css({"float": "left", height: height + "px", overflow: "auto"});
				$center.css({height: height + "px", overflow: "auto", "margin-left": $west.outerWidth() + "px"});
			}
			resize();
			$(window).bind("resize", resize);
		});
	};
})(jQuery);
