/* $(el).tooltip(): shows the title of the elements in a floating box while the mouse is over them. */
(function($) {
	$.fn.tooltip = function() {
		return this.each(function() {
			var $this = $(this);
			var $tip = null;
			$this.bind("mouseenter", function() {
				var title = $this.attr("title");
				if (!title)
					return;
				$this.data("tooltipTitle", title).removeAttr("title");
				$tip = $("<div class='tooltip'></div>").text(title).appendTo("body");
				var offset = $this.offset();
				$tip.css({position: "absolute", left: offset.left + "px", top: (offset.top + $this.outerHeight() + 4) + "px"});
			}).bind("mouseleave", function() {
				if ($tip) {
					$tip.remove();
					$tip = null;
				}
				if ($this.data("tooltipTitle"))
					$this.attr("title", $this.data("tooltipTitle"));
			});
		});
	};
})(jQuery);
