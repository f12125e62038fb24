/* $(el).fancytip(html): shows the given html in a box next to the elements while the mouse is over them. */
(function($) {
	$.fn.fancytip = function(html) {
		return this.each(function() {
			var $this = $(this);
			var $tip = null;
			$this.bind("mouseenter", function() {
				$tip = $("<div class='fancytip'></div>").html(html || $this.attr("data-tip") || "").appendTo("body");
				var offset = $this.offset();
				$tip.css({position: "absolute", left: (offset.left + $this.outerWidth() + 4) + "px", top: offset.top + "px"});
			}).bind("mouseleave", function() {
				if ($tip) {
					$tip.remove();
					$tip = null;
				}
			});
		});
	};
})(jQuery);
